/*
 * Base for Excel undo commands. Java object serialization is refused, and state is saved instead
 * through writeState into a RandomAccessFile, with each subclass giving a fixed command id.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;

public abstract class ExcelUndoCommand extends UndoCommand implements SyncCommand, Externalizable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Throws on every call, so these commands cannot pass through object streams; writeExternal
	 * does the same.
	 */
	@Override
	public void readExternal(ObjectInput input) {
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}

	@Override
	public void writeExternal(ObjectOutput out) {
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}

	/** Does the edit the first time (as redo does it again). */
	public final void execute() {
		redo();
	}

	@Override
	public abstract int getCommandId();

	/**
	 * Command state saving to file.
	 */
	@Override
	public abstract void writeState(RandomAccessFile stream) throws IOException;

}
