package org.apache.poi.hslf.model;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The layouts of the binary format and DrawingML's names for them.
 */
public final class Layouts {
    private static final String[] NAMES = {"title", "obj", null, null, null, null, null, "titleOnly", "twoObj",
            "twoObjOverTx", "objAndTwoObj", "twoObjAndObj", null, "twoObjAndTx", "fourObj", "objOnly", "blank",
            "vertTitleAndTx", "vertTx"};

    private Layouts() {
    }

    /** The DrawingML name of a binary layout type ("obj" when it has none). */
    public static String a(int layoutType) {
        return layoutType >= 0 && layoutType < NAMES.length && NAMES[layoutType] != null ? NAMES[layoutType] : "obj";
    }

    /** The layout of a master its slides follow when no layout of theirs is found: made and added. */
    public static Sheet a(SlideShow presentation, Sheet master) {
        for (LayoutMaster layout : presentation._layoutMasters) {
            if (layout._masterSheet == master && "obj".equals(layout._name)) return layout;
        }
        LayoutMaster layout = new LayoutMaster(presentation._layoutMasters.size() + 1);
        layout._name = "obj";
        layout._type = "obj";
        layout._masterSheet = master;
        presentation.a(layout);
        return layout;
    }
}
