package org.apache.poi.hslf.model;

/**
 * A sound, drawn as its picture: its data id or linked file, animation flags, and whether it plays across slides.
 */
public class AudioShape extends Picture {
    public int _soundDataId;
    public String _wavLink;
    public int _mask;
    public boolean _shouldPlayAcrossSlides;

    public AudioShape(ShapeGroup parent) {
        super(-1, parent);
    }

    protected AudioShape(AudioShape other) {
        super(other);
        _soundDataId = other._soundDataId;
        _wavLink = other._wavLink;
        _mask = other._mask;
        _shouldPlayAcrossSlides = other._shouldPlayAcrossSlides;
    }

    @Override
    public Shape l() {
        return new AudioShape(this);
    }
}
