package org.apache.poi.hslf.model;

/**
 * Character properties of a run, kept apart from paragraph properties by their type.
 */
public class PPCharacterProperties extends TextProps {
    public PPCharacterProperties(TextProps props) {
        super(props);
    }
}
