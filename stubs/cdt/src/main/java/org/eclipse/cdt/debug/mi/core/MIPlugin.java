/* Stand-in for CDT's MIPlugin (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

import java.util.HashMap;
import java.util.Map;

/** The GDB/MI debugger's plug-in: its identifier, the command timeout and its messages. */
public class MIPlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.debug.mi.core"; //$NON-NLS-1$

	/** Milliseconds a command may take before it is given up. */
	public static final int DEFAULT_COMMAND_TIMEOUT = 10000;

	private static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put("src.GDBServerDebugger.GDBServer_corefiles_unsupported", //$NON-NLS-1$
				"GDBServer does not support core files"); //$NON-NLS-1$
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/** The command timeout in milliseconds. */
	public static int getCommandTimeout() {
		// Fixed here; CDT reads the timeout from its preferences.
		return DEFAULT_COMMAND_TIMEOUT;
	}

	/** The message for the key, or the key itself when there is none. */
	public static String getResourceString(String key) {
		String message = MESSAGES.get(key);
		return message != null ? message : key;
	}
}
