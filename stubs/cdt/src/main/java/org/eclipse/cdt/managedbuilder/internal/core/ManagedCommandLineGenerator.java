/* Stand-in for CDT's ManagedCommandLineGenerator (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

/** Fills the tool's command line pattern with the command, flags, output and inputs (empty parts leave no gap). */
public class ManagedCommandLineGenerator implements IManagedCommandLineGenerator {

	private static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}";

	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
			String outputFlag, String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern) {
		String pattern = commandLinePattern == null || commandLinePattern.length() == 0
				? DEFAULT_PATTERN : commandLinePattern;
		final String line = pattern.replace("${COMMAND}", commandName)
				.replace("${FLAGS}", String.join(" ", flags))
				.replace("${OUTPUT_FLAG}", outputFlag)
				.replace("${OUTPUT_PREFIX}", outputPrefix)
				.replace("${OUTPUT}", outputName)
				.replace("${INPUTS}", String.join(" ", inputResources))
				.replaceAll(" +", " ").trim();
		return new IManagedCommandLineInfo() {
			public String getCommandLine() {
				return line;
			}
		};
	}
}
