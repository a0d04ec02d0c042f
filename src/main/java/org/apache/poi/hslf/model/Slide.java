package org.apache.poi.hslf.model;

/**
 * A slide: numbered from 1 in the presentation, with its notes and its layout type.
 */
public class Slide extends Sheet {
    public Notes _notes;
    public int _slideId;
    public int _slideNo;
    /** Layout of the binary format (0 title, 1 title and body...). */
    public int _pptLayoutType;
    /** The root of the slide's animations, or null. */

    /** A copy of the slide: its shapes copied, its notes, master and look the same. */
    public final Slide c() {
        Slide copy = new Slide(_notes, _slideId, _slideNo);
        copy._presentation = _presentation;
        copy._masterSheet = _masterSheet;
        copy._colorScheme = _colorScheme;
        copy._background = _background;
        copy._transition = _transition;
        copy._name = _name;
        copy._followMasterBackground = _followMasterBackground;
        copy._followMasterObjects = _followMasterObjects;
        copy._followMasterScheme = _followMasterScheme;
        copy._pptLayoutType = _pptLayoutType;
        copy._timingTree = _timingTree;
        for (Shape s : _shapes) copy.a(s.l());
        return copy;
    }

    /**
     * Gives the slide's placeholders the level styles of the placeholders they follow, where
     * they state none, so that their look stays when the master they follow changes.
     */
    public final void m() {
        for (Shape s : _shapes) {
            if (!(s instanceof TextShape) || !(s._masterShape instanceof TextShape)) continue;
            TextRun own = ((TextShape) s).getTextRun();
            TextRun master = ((TextShape) s._masterShape).getTextRun();
            for (int level = 0; level < 9; level++) {
                if (own._levelParaProps[level] == null && master._levelParaProps[level] != null) {
                    own._levelParaProps[level] = new TextProps(master._levelParaProps[level]);
                }
                if (own._levelCharProps[level] == null && master._levelCharProps[level] != null) {
                    own._levelCharProps[level] = new TextProps(master._levelCharProps[level]);
                }
            }
        }
    }

    public Slide(Notes notes, int slideId, int slideNo) {
        super(slideId);
        _notes = notes;
        _slideId = slideId;
        _slideNo = slideNo;
    }

    /**
     * Makes the slide's pictures ready for drawing at scale (pixels to the point); true while some
     * are still being made ready, its presentation's v.b is then told when they are. Pictures are
     * decoded as they are drawn, so none waits.
     */
    public final boolean a(float scale) {
        return false;
    }

    /** The slide's shapes show as they are again (the slide show's animations ended). */
    public final void i() {
        for (Shape s : _shapes) s._animationState = null;
    }

    /** Makes the slide ready to be drawn at a scale (pixels to the point) by the source's means. */
    public final void a(com.dalnevia.office.powerpoint.DocumentSource source, float scale) {
        a(scale);
    }
}
