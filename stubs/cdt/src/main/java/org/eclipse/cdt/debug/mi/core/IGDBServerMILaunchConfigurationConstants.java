/* Stand-in for CDT's IGDBServerMILaunchConfigurationConstants (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

/** Launch configuration attributes of the GDB server connection. */
public interface IGDBServerMILaunchConfigurationConstants extends IMILaunchConfigurationConstants {
	/** True: connect over TCP to host and port. */
	public static final String ATTR_REMOTE_TCP = MIPlugin.getUniqueIdentifier() + ".REMOTE_TCP"; //$NON-NLS-1$

	public static final String ATTR_HOST = MIPlugin.getUniqueIdentifier() + ".HOST"; //$NON-NLS-1$

	public static final String ATTR_PORT = MIPlugin.getUniqueIdentifier() + ".PORT"; //$NON-NLS-1$

	/** The serial device, when not connecting over TCP. */
	public static final String ATTR_DEV = MIPlugin.getUniqueIdentifier() + ".DEV"; //$NON-NLS-1$
}
