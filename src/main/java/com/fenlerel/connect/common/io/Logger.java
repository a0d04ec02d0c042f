/*
 * A logging sink. CommandClient and CommandServer call it only when one has been set.
 */
package com.fenlerel.connect.common.io;

public interface Logger {
	void log(Object ... objects);
}
