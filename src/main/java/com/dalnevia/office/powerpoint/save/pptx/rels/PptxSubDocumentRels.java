package com.dalnevia.office.powerpoint.save.pptx.rels;

import com.dalnevia.office.OOXML.XMLRelationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The relationships of one part of the package being written, with ids rId1, rId2... in the order they
 * are added. Types may be given after "http://schemas.openxmlformats.org/" (as
 * "officeDocument/2006/relationships/slide").
 */
public class PptxSubDocumentRels {
    private static final String SCHEMAS = "http://schemas.openxmlformats.org/";

    private final String partPath;
    private final List<XMLRelationship> relationships = new ArrayList<XMLRelationship>();

    public PptxSubDocumentRels(String partPath) {
        this.partPath = partPath;
    }

    /** The part these relationships belong to. */
    public final String getPartPath() {
        return partPath;
    }

    /** The path of the .rels file: "ppt/slides/slide1.xml" → "ppt/slides/_rels/slide1.xml.rels". */
    public final String getPath() {
        int slash = partPath.lastIndexOf('/');
        String dir = slash < 0 ? "" : partPath.substring(0, slash + 1);
        return dir + "_rels/" + partPath.substring(slash + 1) + ".rels";
    }

    public final List<XMLRelationship> getRelationships() {
        return Collections.unmodifiableList(relationships);
    }

    /** The relationship to the target of the type, added unless one is there already. */
    public final XMLRelationship addRelationship(String target, String type) {
        return addRelationship(target, type, null);
    }

    /** The relationship with a target mode ("External" for a target outside the package). */
    public final XMLRelationship addRelationship(String target, String type, String targetMode) {
        String fullType = fullType(type);
        for (XMLRelationship r : relationships) {
            if (r._target.equals(target) && r._type.equals(fullType)
                    && (targetMode == null ? r._targetMode == null : targetMode.equals(r._targetMode)))
                return r;
        }
        return add(target, fullType, targetMode);
    }

    /** A new relationship even when one to the same target is there. */
    public final XMLRelationship addNewRelationship(String target, String type) {
        return add(target, fullType(type), null);
    }

    private XMLRelationship add(String target, String type, String targetMode) {
        XMLRelationship r = new XMLRelationship(nextId(), type, target, targetMode);
        relationships.add(r);
        return r;
    }

    private String nextId() {
        int n = relationships.size() + 1;
        while (true) {
            String id = "rId" + n;
            boolean used = false;
            for (XMLRelationship r : relationships)
                if (r._Id.equals(id)) used = true;
            if (!used) return id;
            n++;
        }
    }

    private static String fullType(String type) {
        return type.startsWith("http") ? type : SCHEMAS + type;
    }
}
