package org.apache.poi.hslf.model;

/**
 * A hyperlink of a shape or of a range of text: an address (a URL, a file or a slide), or an
 * action (type 0 next slide, 1 previous, 2 first, 3 last, 50 a given slide; -1 none).
 */
public final class Hyperlink extends ClickAction {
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

    /**
     * The number of the slide a slide link (type 7) jumps to: the binary files keep it as the second field
     * of the address "slideId,slideNumber,title"; a plain number is taken as it is. 0 when there is none.
     */
    public int a() {
        if (_address == null) return 0;
        String[] parts = _address.split(",");
        String number = parts.length > 1 ? parts[1] : parts[0];
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
