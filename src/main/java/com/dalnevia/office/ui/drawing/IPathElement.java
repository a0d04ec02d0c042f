package com.dalnevia.office.ui.drawing;

/**
 * One instruction of a drawing path, as an IPathBuilder makes it.
 */
public interface IPathElement
{
}
