/* Stand-in for CDT's CLICommand (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** A GDB console command, sent as its text. */
public class CLICommand extends Command {
	private final String fOperation;

	public CLICommand(String operation) {
		fOperation = operation;
	}

	public String toString() {
		return fOperation;
	}
}
