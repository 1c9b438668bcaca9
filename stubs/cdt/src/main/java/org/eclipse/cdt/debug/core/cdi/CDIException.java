/* Stand-in for CDT's CDIException (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.core.cdi;

/** Failure reported by a CDI debug session. */
public class CDIException extends Exception {
	private static final long serialVersionUID = 1L;

	public CDIException(String message) {
		super(message);
	}
}
