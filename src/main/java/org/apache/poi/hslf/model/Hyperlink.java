package org.apache.poi.hslf.model;

/**
 * A hyperlink of a shape or of a range of text: an address (a URL, a file or a slide), or an
 * action (type 0 next slide, 1 previous, 2 first, 3 last, 50 a given slide; -1 none).
 */
public final class Hyperlink extends c {
    public String _address;
    public String _title;
    public int _startIndex;
    public int _endIndex;
    public boolean _highlightClick;

    public Hyperlink() {
    }

    public Hyperlink(Hyperlink other) {
        _type = other._type;
        _address = other._address;
        _title = other._title;
        _startIndex = other._startIndex;
        _endIndex = other._endIndex;
        _highlightClick = other._highlightClick;
    }

    public void a(int type) {
        _type = type;
    }
}
