package com.dalnevia.office.word.documentModel.properties;

import java.io.Serializable;

/** A value of a document element's property (a font, a size, a colour...). */
public abstract class Property implements Serializable
{
    private static final long serialVersionUID = 1L;
}
