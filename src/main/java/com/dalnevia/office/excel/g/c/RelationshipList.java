package com.dalnevia.office.excel.g.c;

import java.util.ArrayList;

/**
 * The relationships of a sheet part in order: their ids are rId1, rId2, ...
 */
public class RelationshipList extends ArrayList<Relationship> {
    private static final long serialVersionUID = 1L;
}
