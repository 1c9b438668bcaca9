/* Stand-in for CDT's MIInferior (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

/** The program under debug in an MI session. */
public class MIInferior {
	private boolean fSuspended;

	/** Marks the program as stopped. */
	public void setSuspended() {
		fSuspended = true;
	}

	public boolean isSuspended() {
		return fSuspended;
	}
}
