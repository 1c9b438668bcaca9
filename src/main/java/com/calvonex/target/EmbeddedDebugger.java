package com.calvonex.target;

import java.util.Arrays;

import org.eclipse.cdt.debug.mi.core.GDBServerCDIDebugger2;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class EmbeddedDebugger extends GDBServerCDIDebugger2 {
	/**
	 * Loads the libraries and honours cancellation before any start mode is acted on.
	 */
	protected void doStartSession(final ILaunch launch, 
						          final Session session, 
						          IProgressMonitor monitor) 
	  		throws CoreException {
		
		ILaunchConfiguration config = launch.getLaunchConfiguration();
		initializeLibraries(config, session);
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
 
        String mode = config.getAttribute(
 				     "org.eclipse.cdt.launch.DEBUGGER_START_MODE", 
 				     "run");

 	    // A mode other than "run", "attach" or "core" starts nothing and returns without an error.
 	    if ("run".equals(mode)) {
            doStartSession2(config, session, monitor, false);
        }
        if ("attach".equals(mode)) {
        	doStartSession2(config, session, monitor, true);
        }
        if ("core".equals(mode)) {
     	    // not supported
     	    throw newCoreException(MIPlugin.getResourceString("src.GDBServerDebugger.GDBServer_corefiles_unsupported"), null); //$NON-NLS-1$
        }
	}

	/**
	 * The license check runs before any server session is started, so a failed check stops the
	 * launch before the target is touched.
	 */
	public void doStartSession2(ILaunchConfiguration config, 
			Session session, 
			IProgressMonitor monitor,
			boolean attach)	throws CoreException
	{
		// Verify license
		SGPPPlugin.getDefault().checkLicense();

		// This method handles both attach and non-attach.
		try {
			// Handle generic attach / create process logic
			super.startGDBServerSession(config, session, monitor);

			// Issue load (unless overridden, or unless we're attaching).

			if (CSDebuggerUtils.getAttribute(config, 
					StartupSequenceTab.CSL_LOAD_AUTOMATICALLY, 
					loadByDefault()) && !attach) 
			{
				// Never runs when attaching, since a load would overwrite the program that is
				// already running.
				CSDebuggerUtils.loadProgram(session);
			}

			// issue our local command
			CSDebuggerUtils.applyMemoryRanges(config, session);
			// Memory ranges are applied after the load, so the load itself is not limited by them.
			CSDebuggerUtils.limitBacktrace(session);
            
		} catch (CoreException ce) {
		    // Rethrown unchanged so that it is not wrapped again by the general handler below.
		    throw ce;
		}
		catch (Exception e) {
		    throw newCoreException(e);
		}		
	}

    /**
     * Called during the debug session startup after connecting to the target.
     */
    
    @Override
    protected void postConnect(ILaunchConfiguration config, MISession session) throws CoreException
    {
		// Commands are sent as CLI commands
    	String postConnect = CSDebuggerUtils.getAttribute(config, StartupSequenceTab.CSL_POST_CONNECT_COMMANDS);
		try {
			// Each line is sent as one CLI command; splitting on CR or LF leaves an empty entry
			// between the two characters of a CRLF pair, which sendCLICommands skips.
			CSDebuggerUtils.sendCLICommands(session, Arrays.asList(postConnect.split("[\r\n]")));
		} catch (MIException e) {
			throw newCoreException("Cannot send post-connect commands", e);
		}

		// call parent's post-connect
    	super.postConnect(config, session);
    }

    /**
     * Called during session startup before connecting to the target.
     */
    @Override
    protected void preConnect(ILaunchConfiguration config, MISession session) throws CoreException
    {
		// Commands are sent as CLI commands
    	String preConnect = CSDebuggerUtils.getAttribute(config, StartupSequenceTab.CSL_PRE_CONNECT_COMMANDS);
		try {
			// Pre-connect commands go out before the parent's preConnect, while post-connect
			// commands go out before the parent's postConnect.
			CSDebuggerUtils.sendCLICommands(session, Arrays.asList(preConnect.split("[\r\n]")));
		} catch (MIException e) {
			throw newCoreException("Cannot send pre-connect commands", e);
		}

		// call parent's pre-connect
    	super.preConnect(config, session);
    }
    
    /** Returns whether this debugger by default issues a load at startup */ 
	protected boolean loadByDefault() { return(true); } 
}
