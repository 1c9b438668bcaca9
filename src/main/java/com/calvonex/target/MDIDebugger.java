/*
 * Connects to the target with the single argument "mdi" and ignores the launch configuration and
 * the attach flag.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MDIDebugger extends CommonDebugger 
{
	@Override
	protected void connectToTarget(Session session,
			ILaunchConfiguration config, boolean attach) throws Exception 
	{
		String args[] = { "mdi" };
		CSDebuggerUtils.connectToTarget(session, args);
	}

	/** Always issues run regardless of launch mode. **/
	@Override
	public boolean useRun() { return(true); }
}
