/* Stand-in for CDT's CommandFactory (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** Makes the commands of one MI version. */
public class CommandFactory {
	private final String fMIVersion;

	public CommandFactory(String miVersion) {
		fMIVersion = miVersion;
	}

	public String getMIVersion() {
		return fMIVersion;
	}

	/** "set remotetimeout <seconds>". */
	public CLICommand createCLIRemoteTimeout(String timeout) {
		return new CLICommand("set remotetimeout " + timeout); //$NON-NLS-1$
	}

	public MIGDBSet createMIGDBSet(String[] params) {
		return new MIGDBSet(params);
	}

	public MITargetSelect createMITargetSelect(String[] params) {
		return new MITargetSelect(params);
	}
}
