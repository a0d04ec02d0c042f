package com.dalnevia.office.word.documentModel.properties;

import java.io.Serializable;

/**
 * An element of a property whose value is a list (e.g. the commands of a path); elements are kept
 * and copied with the document's properties.
 */
public interface IArrayPropertyElement extends Serializable
{
}
