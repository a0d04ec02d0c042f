package org.apache.poi.hslf.model;

import com.fenlerel.awt.Color;
import com.fenlerel.awt.Graphics;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * A sheet of a presentation: a slide, notes or a master. It holds shapes in drawing order, its
 * background, colour scheme (binary files) or theme and colour map (DrawingML), and the master it
 * follows.
 */
public abstract class Sheet implements ColorResolver {
    public List<Shape> _shapes = new ArrayList<Shape>();
    public Sheet _masterSheet;
    public ColorScheme _colorScheme;
    public Theme _theme;
    /** DrawingML colour map: bg1, tx1, bg2, tx2, accent1..6, hlink, folHlink to theme names. */
    public Map<String, String> _colorMap;
    public Background _background;
    public Transition _transition;
    public String _name;
    /** The name of the theme part a pptx gave the sheet ("theme1.xml"), or null. */
    public String _themeFileName;
    /** The animations of the sheet (binary timing records, or made from a pptx's p:timing), or null. */
    public org.apache.poi.hslf.record.TimeNodeContainer _timingTree;
    public int _sheetNo;
    public boolean _followMasterBackground = true;
    public boolean _followMasterObjects = true;
    public boolean _followMasterScheme = true;
    protected SlideShow _presentation;

    protected Sheet(int sheetNo) {
        _sheetNo = sheetNo;
    }

    /** The presentation of the sheet. */
    public final SlideShow g() {
        if (_presentation == null && _masterSheet != null && _masterSheet != this) {
            return _masterSheet.g();
        }
        return _presentation;
    }

    public void a(SlideShow presentation) {
        _presentation = presentation;
    }

    public final void a(Shape shape) {
        if (shape == null) return;
        shape.b(this);
        _shapes.add(shape);
    }

    public final void a(Background background) {
        _background = background;
        if (background != null) background.b(this);
    }

    /** The first placeholder of the given type in the list (groups searched too), or null. */
    public final TextShape a(int placeholderType, List<Shape> shapes) {
        for (Shape s : shapes) {
            if (s instanceof TextShape && ((TextShape) s)._placeholderType == placeholderType) {
                return (TextShape) s;
            }
            if (s instanceof ShapeGroup) {
                TextShape found = a(placeholderType, ((ShapeGroup) s)._shapes);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The index of a font in the presentation's font list, or -1. */
    public final int a(String fontName) {
        SlideShow p = g();
        return p == null ? -1 : p.a(fontName);
    }

    /** The name of a font value (a name, or an index of the presentation's fonts), or def. */
    public final String a(Object fontValue, String def) {
        if (fontValue instanceof String) return (String) fontValue;
        SlideShow p = g();
        String name = fontValue instanceof Number && p != null ? p.getFontName(((Number) fontValue).intValue()) : null;
        return name != null ? name : def;
    }

    /** The shape with the given id on the sheet (groups searched too), or null. */
    public final Shape a(int shapeId) {
        return b(shapeId, _shapes);
    }

    private static Shape b(int shapeId, List<Shape> shapes) {
        for (Shape s : shapes) {
            if (s._originalShapeID == shapeId) return s;
            if (s instanceof ShapeGroup) {
                Shape found = b(shapeId, ((ShapeGroup) s)._shapes);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The theme of the sheet or of the master it follows. */
    public final Theme e() {
        if (_theme != null) return _theme;
        return _masterSheet != null && _masterSheet != this ? _masterSheet.e() : null;
    }

    /** The colour map of the sheet or of the master it follows. */
    public final Map<String, String> f() {
        if (_colorMap != null) return _colorMap;
        return _masterSheet != null && _masterSheet != this ? _masterSheet.f() : null;
    }

    @Override
    public Color getSchemeColor(int schemeIndex) {
        ColorScheme scheme = _colorScheme;
        if ((scheme == null || _followMasterScheme && this instanceof Slide) && _masterSheet != null
                && _masterSheet._colorScheme != null) {
            scheme = _masterSheet._colorScheme;
        }
        if (scheme != null) return scheme.a(schemeIndex);
        if (e() != null) {
            return getThemeColor(ColorScheme.c(schemeIndex));
        }
        return null;
    }

    @Override
    public Color getThemeColor(String schemeName) {
        String name = schemeName;
        Map<String, String> map = f();
        if (map != null && map.containsKey(name)) name = map.get(name);
        Theme theme = e();
        Color c = theme == null ? null : theme.getColor(name);
        if (c == null && _colorScheme != null) {
            int index = ColorScheme.a(name);
            if (index >= 0) c = _colorScheme.a(index);
        }
        return c;
    }

    /** Whether the sheet has a background of its own. */
    public final boolean h() {
        return _background != null;
    }

    /** The sheet's own background, or null. */
    public final Background d() {
        return _background;
    }

    /** The sheet's colour scheme, or null. */
    public final ColorScheme a() {
        return _colorScheme;
    }

    /** The sheet's transition, or null. */
    public final Transition j() {
        return _transition;
    }

    /** The background drawn for the sheet: its own, or its master's when it follows it. */
    public final Background getDrawnBackground() {
        if ((_background == null || _followMasterBackground && !(this instanceof SlideMaster)
                && !(this instanceof NotesMaster) && _masterSheet != null) && _masterSheet != null
                && _masterSheet != this) {
            Background b = _masterSheet.getDrawnBackground();
            if (b != null) return b;
        }
        return _background;
    }

    /** Draws the sheet: background, the master's shapes when followed, then its own shapes. */
    public void a(Graphics graphics, boolean fast) {
        Background bg = getDrawnBackground();
        if (bg != null) ShapePainter.a(this, bg, graphics);
        if (_followMasterObjects && _masterSheet != null && _masterSheet != this) {
            _masterSheet.b(graphics, fast, this);
        }
        for (Shape s : _shapes) {
            if (!s._visible) continue;
            com.dalnevia.office.powerpoint.TextStyleUtil animation = graphics instanceof com.fenlerel.awt.AndroidGraphics
                    ? ((com.fenlerel.awt.AndroidGraphics) graphics).animationStyle : null;
            if (animation != null && s._animationState != null) animation.draw(s, graphics, fast);
            else s.a(graphics, fast);
        }
    }

    /** Draws the master's shapes that show on a sheet following it: no placeholders. */
    protected void b(Graphics graphics, boolean fast, Sheet follower) {
        if (_followMasterObjects && _masterSheet != null && _masterSheet != this) {
            _masterSheet.b(graphics, fast, follower);
        }
        for (Shape s : _shapes) {
            if (!s._visible) continue;
            if (s instanceof TextShape && ((TextShape) s).Y()) continue;
            Sheet own = s.getSheet();
            s.b(follower);
            try {
                s.a(graphics, fast);
            } finally {
                s.b(own);
            }
        }
    }

    /** The slide master this sheet follows, through its layout; null for a slide master. */
    public final SlideMaster b() {
        for (Sheet s = _masterSheet; s != null && s != this; s = s._masterSheet == s ? null : s._masterSheet) {
            if (s instanceof SlideMaster) return (SlideMaster) s;
        }
        return null;
    }

    /** Takes a shape off the sheet. */
    public final void b(Shape shape) {
        _shapes.remove(shape);
    }

    /** Puts a shape on the sheet at a place in its drawing order. */
    public final void a(Shape shape, int place) {
        if (shape == null) return;
        shape.b(this);
        _shapes.add(Math.max(0, Math.min(place, _shapes.size())), shape);
    }
}
