package com.dalnevia.office.excel.g.c;

/**
 * A relationship of a sheet part: its kind (9 drawing, 13 legacy drawing, 16 table, 17 hyperlink) and
 * target.
 */
public class Relationship {
    public final int type;
    public final String target;

    public Relationship(int type, String target) {
        this.type = type;
        this.target = target;
    }
}
