package com.dalnevia.office.excel.g.c;

/**
 * The relationship of an external hyperlink: which of the sheet's links it is.
 */
public class HyperlinkRelationship extends Relationship {
    public final int hyperlinkIndex;

    public HyperlinkRelationship(int hyperlinkIndex, String target) {
        super(17, target);
        this.hyperlinkIndex = hyperlinkIndex;
    }
}
