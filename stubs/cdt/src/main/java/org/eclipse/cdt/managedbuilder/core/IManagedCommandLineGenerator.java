/* Stand-in for CDT's IManagedCommandLineGenerator (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineGenerator {
	IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
			String outputFlag, String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern);
}
