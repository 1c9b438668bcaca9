/* Stand-in for CDT's MIInferior (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

/** The program under debug in an MI session. */
public class MIInferior {
	/** Marks the program as stopped; the stand-in keeps no state for it. */
	public void setSuspended() {
	}
}
