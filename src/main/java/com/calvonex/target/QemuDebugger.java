/*
 * Connects a debug session to a target started by the "qemu" command, with the processor from the
 * launch configuration added as a second argument when one is set.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.debug.core.ILaunchConfiguration;

public class QemuDebugger extends LocalStubDebugger {
	
	public static String QEMU_PROCESSOR_NAME = MIPlugin.getUniqueIdentifier() + ".CSL_QEMU_PROCESSOR";

	protected void connectToTarget(Session session, ILaunchConfiguration config, boolean isAttach) throws Exception {
		String processor = config.getAttribute(QEMU_PROCESSOR_NAME, "");
		String[] command;
		// Example: processor "p1" gives the command {"qemu", "p1"}; an empty or absent value gives
		// {"qemu"}.
		if (processor.equals ("")) {
			command = new String[] {"qemu"};
		} else {
			command = new String[] {"qemu", processor};
		}
		CSDebuggerUtils.connectToTarget(session, command);
	}
}
