/*
 * Embedded debugger variant that does not load the program by default. Before connecting, it sends
 * the GDB sysroot settings when the configuration uses a sysroot and path translation is on.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Debugger used by server-type configurations
 */
public class ServerDebugger extends EmbeddedDebugger
{
    @Override
    protected boolean loadByDefault()
    {
	return false;
    }

    @Override
    protected void preConnect(ILaunchConfiguration config, MISession theSession)
	    throws CoreException
    {
	super.preConnect(config, theSession);

	// Configurations that do not use a sysroot stop here, after the superclass work.
	if (!CSDebuggerUtils.usesSysroot(config))
	    return;

	try
	{
	    if (CSDebuggerUtils.getAttribute(config,
		    SolibBlock.SYSROOT_PATH_TRANSLATION, false))
	    {
		String sysroot = CSDebuggerUtils.getAttribute(config,
			SolibBlock.SYSROOT_ON_HOST);
		String sysrootp = CSDebuggerUtils.getAttribute(config,
			SolibBlock.SYSROOT_ON_TARGET);

		CommandFactory factory = theSession.getCommandFactory();

		// An empty host or target path is left unset, so only non-empty values reach GDB; MI
		// failures are rethrown as a CoreException.
		if (sysroot.length() != 0)
		{
		    theSession.postCommand(factory.createMIGDBSet(new String[] {
		        "sysroot", sysroot }));
		}
		if (sysrootp.length() != 0)
		{
		    theSession.postCommand(factory.createMIGDBSet(new String[] {
		        "sysroot-on-target", sysrootp}));
		}
	    }
	}
	catch (MIException e)
	{
	    throw newCoreException(e);
	}
    }
}
