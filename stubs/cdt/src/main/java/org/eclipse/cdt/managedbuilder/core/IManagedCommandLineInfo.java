/* Stand-in for CDT's IManagedCommandLineInfo (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineInfo {
	String getCommandLine();
}
