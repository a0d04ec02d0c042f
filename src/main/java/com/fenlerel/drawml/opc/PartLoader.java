package com.fenlerel.drawml.opc;

/**
 * A part of a DrawingML package being read, which resolves what its relationships point at.
 */
public abstract class PartLoader {
    /** Loads the picture of a relationship id into the presentation and answers its 1-based index. */
    public abstract int loadPicture(String relationshipId) throws Exception;
}
