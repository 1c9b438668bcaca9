/* Stand-in for CDT's MITargetSelect (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** -target-select with its parameters, e.g. "remote host:port". */
public class MITargetSelect extends MICommand {
	public MITargetSelect(String[] parameters) {
		super("-target-select", null, null, parameters); //$NON-NLS-1$
	}
}
