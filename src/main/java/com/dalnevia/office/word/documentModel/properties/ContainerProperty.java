package com.dalnevia.office.word.documentModel.properties;

/** A property holding a whole set of properties (a bullet's character look). */
public final class ContainerProperty extends Property
{
    private static final long serialVersionUID = 1L;
    private final ElementProperties properties;

    public ContainerProperty(ElementProperties properties)
    {
        this.properties = properties;
    }

    public ElementProperties getProperties()
    {
        return properties;
    }
}
