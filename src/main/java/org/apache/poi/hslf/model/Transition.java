package org.apache.poi.hslf.model;

/**
 * How a slide comes in during the slide show: the effect and its direction, the duration in
 * milliseconds, a sound (and whether it plays), and when the show moves on (on a click, after a
 * time).
 */
public class Transition {
    public int _type;
    public byte _direction;
    public long _duration;
    public int _soundRefId;
    public boolean _soundFlag;
    public boolean _manualAdvance;
    public boolean _autoAdvance;
    public long _advanceTime;

    public Transition(int type, byte direction, long duration, int soundRefId, boolean soundFlag,
            boolean manualAdvance, boolean autoAdvance, long advanceTime) {
        _type = type;
        _direction = direction;
        _duration = duration;
        _soundRefId = soundRefId;
        _soundFlag = soundFlag;
        _manualAdvance = manualAdvance;
        _autoAdvance = autoAdvance;
        _advanceTime = advanceTime;
    }
}
