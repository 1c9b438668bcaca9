/* Stand-in for CDT's MIException (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

/** Failure of a GDB/MI command. */
public class MIException extends Exception {
	private static final long serialVersionUID = 1L;

	public MIException(String message) {
		super(message);
	}
}
