/*
 * Gives subclasses the document source from PowerPointContext.get(), captured when each command is
 * constructed.
 */
package com.dalnevia.office.powerpoint.commands;

import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.PowerPointContext;

public abstract class PPContextShapeChangeCommand extends ShapeChangeCommand {
	protected DocumentSource _powerPointContext = PowerPointContext.get();
}
