package com.dalnevia.office.OOXML;

/** One relationship of a part: its id, full type URI, target and target mode (null or "External"). */
public class XMLRelationship {
    public final String _Id;
    public final String _type;
    public final String _target;
    public final String _targetMode;

    public XMLRelationship(String id, String type, String target, String targetMode) {
        _Id = id;
        _type = type;
        _target = target;
        _targetMode = targetMode;
    }
}
