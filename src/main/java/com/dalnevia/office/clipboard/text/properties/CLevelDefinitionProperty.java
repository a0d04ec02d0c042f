/*
 * Wraps one CLevelProperties as a Property, so a paragraph's list level can travel with its other
 * properties.
 */
package com.dalnevia.office.clipboard.text.properties;

import com.dalnevia.office.word.documentModel.properties.Property;

/** A paragraph's list level: its bullet or numbering. */
public final class CLevelDefinitionProperty extends Property
{
    private static final long serialVersionUID = 1L;
    /**
     * Fixed by the constructor and returned as the same object by getLevelProperties.
     */
    private final CLevelProperties level;

    public CLevelDefinitionProperty(CLevelProperties level)
    {
        this.level = level;
    }

    public CLevelProperties getLevelProperties()
    {
        return level;
    }
}
