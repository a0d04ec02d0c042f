package org.apache.poi.hslf.model;

/**
 * A movie, drawn as its picture: its path and animation flags.
 */
public class MovieShape extends Picture {
    public String _externalPath;
    public int _mask;

    public MovieShape(int pictureIndex, ShapeGroup parent) {
        super(pictureIndex, parent);
    }

    protected MovieShape(MovieShape other) {
        super(other);
        _externalPath = other._externalPath;
        _mask = other._mask;
    }

    @Override
    public Shape l() {
        return new MovieShape(this);
    }
}
