/*
 * Connects by putting the host and a "|" before the arguments, so host h with args a, b gives h,
 * |, a, b.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.cdi.Session;

public class LocalStubDebugger extends CommonDebugger {
	protected void connectToTarget(Session session, String host, String[] args) throws Exception {

		String[] newArgs = new String[args.length + 2];
		newArgs[0] = host;
		newArgs[1] = "|";
		for (int i = 0; i < args.length; i++)
			newArgs[i + 2] = args[i];

		CSDebuggerUtils.connectToTarget(session, newArgs);
	}
}
