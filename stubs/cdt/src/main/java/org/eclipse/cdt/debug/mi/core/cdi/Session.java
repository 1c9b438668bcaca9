/* Stand-in for CDT's Session (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.cdi;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;

/** A CDI debug session over GDB/MI: its targets. */
public class Session {
	private final ICDITarget[] fTargets;

	public Session(ICDITarget[] targets) {
		fTargets = targets;
	}

	public ICDITarget[] getTargets() {
		return fTargets;
	}

	/**
	 * Empty here; CDT terminates the session's targets.
	 */
	public void terminate() throws CDIException {
	}
}
