package org.apache.poi.hslf.model;

/**
 * How a slide comes in during the slide show: the effect and its direction, the duration in
 * milliseconds, a sound, and when the show moves on (on a click, after a time).
 */
public class Transition {
    public int _effect;
    public int _direction;
    public long _duration;
    public int _soundRef;
    public boolean _advanceOnClick;
    public boolean _advanceOnClickBits;
    public boolean _advanceAutomatically;
    public long _advanceTime;

    public Transition(int effect, int direction, long duration, int soundRef, boolean advanceOnClick,
            boolean advanceOnClickBits, boolean advanceAutomatically, long advanceTime) {
        _effect = effect;
        _direction = direction;
        _duration = duration;
        _soundRef = soundRef;
        _advanceOnClick = advanceOnClick;
        _advanceOnClickBits = advanceOnClickBits;
        _advanceAutomatically = advanceAutomatically;
        _advanceTime = advanceTime;
    }
}
