/*
 * Makes MICommand's protected parametersToString public, so package code can render a command's
 * parameters.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.command.MICommand;

public class PublicMICommand extends MICommand {
	PublicMICommand(String operation, String token, String[] options, String[] parameters) {
		super(operation, token, options, parameters);
	}

	public String parametersToString() {
		return super.parametersToString();
	}
}
