/* Stand-in for CDT's MISession (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;

/** A GDB/MI session: the commands posted to it, in order; each is answered as a successful command. */
public class MISession {
	private final CommandFactory fCommandFactory;
	private final MIInferior fInferior = new MIInferior();
	private final List<Command> fPosted = new ArrayList<Command>();

	public MISession(CommandFactory factory) {
		fCommandFactory = factory;
	}

	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	public MIInferior getMIInferior() {
		return fInferior;
	}

	/** Posts the command with the session's command timeout. */
	public void postCommand(Command cmd) throws MIException {
		postCommand(cmd, MIPlugin.getCommandTimeout());
	}

	/** Posts the command (timeout in milliseconds); no gdb runs, so it is recorded and answered as done. */
	public void postCommand(Command cmd, long timeout) throws MIException {
		fPosted.add(cmd);
		cmd.setMIInfo(new MIInfo());
	}

	/** The commands posted so far, in order. */
	public List<Command> getPostedCommands() {
		return fPosted;
	}
}
