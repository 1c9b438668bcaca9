/* Stand-in for CDT's IMILaunchConfigurationConstants (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

/** Launch configuration attributes of the GDB/MI debugger. */
public interface IMILaunchConfigurationConstants {
	/** The gdb program to run. */
	public static final String ATTR_DEBUG_NAME = MIPlugin.getUniqueIdentifier() + ".DEBUG_NAME"; //$NON-NLS-1$

	/** Whether the session echoes the MI traffic. */
	public static final String ATTR_DEBUGGER_VERBOSE_MODE = MIPlugin.getUniqueIdentifier() + ".verboseMode"; //$NON-NLS-1$

	public static final String DEBUGGER_DEBUG_NAME_DEFAULT = "gdb"; //$NON-NLS-1$
}
