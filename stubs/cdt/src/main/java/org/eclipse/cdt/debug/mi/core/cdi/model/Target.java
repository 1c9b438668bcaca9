/* Stand-in for CDT's Target (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.MISession;

/** A CDI target backed by one MI session. */
public class Target implements ICDITarget {
	private final MISession fMISession;

	public Target(MISession session) {
		fMISession = session;
	}

	public MISession getMISession() {
		return fMISession;
	}

	/**
	 * Ignored here; CDT sets the session's verbosity.
	 */
	public void enableVerboseMode(boolean enabled) {
	}
}
