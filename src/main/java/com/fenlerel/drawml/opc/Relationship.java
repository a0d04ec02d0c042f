package com.fenlerel.drawml.opc;

/**
 * A relationship of a package part: id, type URI, target (resolved to a package path, or the
 * external address) and target mode.
 */
public class Relationship {
    public String id;
    public String type;
    public String target;
    public String targetMode;
}
