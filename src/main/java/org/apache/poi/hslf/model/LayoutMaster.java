package org.apache.poi.hslf.model;

/**
 * A slide layout of a DrawingML presentation, following a slide master.
 */
public class LayoutMaster extends Sheet {
    /** The layout type (title, obj, twoObj...). */
    public String _type;

    public LayoutMaster(int sheetNo) {
        super(sheetNo);
    }

    /** The layout as a slide master of its own: its shapes and look, its master's text styles. */
    public final SlideMaster aQ_() {
        SlideMaster master = new SlideMaster(_sheetNo);
        master._presentation = g();
        master._name = _name;
        master._theme = e();
        master._colorMap = f();
        master._colorScheme = _colorScheme != null ? _colorScheme
                : _masterSheet != null ? _masterSheet._colorScheme : null;
        master._background = getDrawnBackground();
        if (_masterSheet instanceof SlideMaster) {
            master._charProps.putAll(((SlideMaster) _masterSheet)._charProps);
            master._paraProps.putAll(((SlideMaster) _masterSheet)._paraProps);
        }
        for (Shape s : _shapes) master.a(s.l());
        return master;
    }
}
