/* Stand-in for CDT's MIGDBSet (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** -gdb-set with its parameters, e.g. "sysroot /path". */
public class MIGDBSet extends MICommand {
	public MIGDBSet(String[] parameters) {
		super("-gdb-set", null, null, parameters); //$NON-NLS-1$
	}
}
