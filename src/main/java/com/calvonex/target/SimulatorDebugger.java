package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Handles launching a debug session inside a simulator.
 * 
 */
public class SimulatorDebugger extends CommonDebugger
{
    /**
     * Simulator sessions always use run
     */
    @Override
    public boolean useRun()
    {
        // Simulator sessions start the program with run rather than continue.
        return true;
    }

    /**
     * Connect to the simulator
     */
    @Override
    protected void connectToTarget(Session session, ILaunchConfiguration cfg,
	    boolean attach) throws Exception
    {
	// Connects to the built-in simulator target; the launch configuration and attach flag are not
	// used.
	CSDebuggerUtils.connectToTarget(session, new String[] {"sim"});
    }
}
