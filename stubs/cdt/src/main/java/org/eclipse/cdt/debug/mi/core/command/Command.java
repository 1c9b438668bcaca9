/* Stand-in for CDT's Command (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIInfo;

/** A command for GDB; its result is set when GDB answers. */
public abstract class Command {
	private MIInfo fInfo;

	/** The result, or null while there is none. */
	public MIInfo getMIInfo() {
		return fInfo;
	}

	public void setMIInfo(MIInfo info) {
		fInfo = info;
	}
}
