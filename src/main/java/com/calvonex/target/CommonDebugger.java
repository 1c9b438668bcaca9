package com.calvonex.target;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.GDBCDIDebugger2;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/***
 * Common base class for all GDB/Sourcery G++ debugger bridge classes.
 *
 */
public class CommonDebugger extends GDBCDIDebugger2 implements IExecutableExtension
{

    private String fTarget;
    
    /**
     * Libraries are set up before the cancel check; after it, the start mode picks the path.
     */
    protected void doStartSession(ILaunch launch, Session session, IProgressMonitor monitor)
    throws CoreException 
    {
        ILaunchConfiguration configuration = launch.getLaunchConfiguration();
        initializeLibraries(configuration, session);
        
        if (monitor.isCanceled()) 
        {
            throw new OperationCanceledException();
        }
        
        // Now we continue with the start
        String mode = configuration.getAttribute(
                "org.eclipse.cdt.launch.DEBUGGER_START_MODE", 
                "run");
        
        // Any mode other than "run", "attach" or "core" starts nothing and returns quietly.
        if ("run".equals(mode)) 
        {
            doStartSession2(configuration, session, monitor, false);
        }
        if ("attach".equals(mode))
        {
            doStartSession2(configuration, session, monitor, true);
        }
        
        if ("core".equals(mode)) 
        {
            throw newCoreException("Core mode is not supported", null);
        }        
    }
    
    protected void doStartSession2(ILaunchConfiguration configuration, 
            Session session, IProgressMonitor monitor, boolean attach )
    throws CoreException 
    {
        // ensure session has a valid license
        SGPPPlugin.getDefault().checkLicense();
        try
        {
            // set the remote timeout (in seconds).
            ICDITarget[] targets = session.getTargets();
            for (int i = 0; i < targets.length; i++) 
            {
                MISession miSession = 
                    ((Target)targets[i]).getMISession();
                long intTimeout = 
                    MIPlugin.getCommandTimeout();
                // MIPlugin gives the timeout in milliseconds and GDB wants seconds, e.g. 10000 ms
                // becomes "10"; anything under 1000 ms becomes "0".
                long intTimeoutInSec = intTimeout / 1000;
                String timeout = String.valueOf(intTimeoutInSec);
                CommandFactory factory = miSession.getCommandFactory();

                miSession.postCommand(factory.createCLIRemoteTimeout(timeout));
            }
            
            // send custom commands before connecting to target
            for (ICDITarget target: targets)
            {
                // Pre-connect commands go to every target before any connection is made, and
                // post-connect commands only after it.
                preConnect(configuration, ((Target)target).getMISession());
            }

            // connect to target (if necessary)
            connectToTarget(session, configuration, attach);
            
            // do custom commands after target connection    
            for (ICDITarget target: targets)
            {
                postConnect(configuration, ((Target)target).getMISession());
            }

            // load program (if necessary)
            boolean attribute = CSDebuggerUtils.getAttribute(configuration, StartupSequenceTab.CSL_LOAD_AUTOMATICALLY, true);
            // Attaching never downloads the program; running downloads it unless the user turned
            // off automatic loading.
            if (attribute && !attach)
            	CSDebuggerUtils.loadProgram(session);
            
            if (!useRun())
            {
                // mark target as suspended
                for (int i = 0; i < targets.length; i++) 
                {
                    MISession miSession = 
                        ((Target)targets[i]).getMISession();
                    miSession.getMIInferior().setSuspended();
                }
            }
            
            // Setup ROM ranges (if user override is active)
            CSDebuggerUtils.applyMemoryRanges(configuration, session);
            
            CSDebuggerUtils.limitBacktrace(session);
        }
        catch (CoreException ex)
        {
            // CoreExceptions don't need to be wrapped
            throw ex;
        }
        catch (Exception ex) 
        {
            // Any failure that isn't a CoreException ends the session before being rethrown, so a
            // half-started session isn't left running.
            try {
                session.terminate();
            } catch (CDIException e) {
            }
            throw newCoreException(ex);
        }
    }    
    
    @Override
    public boolean usePty(ILaunchConfiguration config)
    {
        // We do not support allocating a PTY.
        return false;
    }
    
    /**
     * If this is false, the targets are marked as suspended after connecting.
     * @return
     */
    public boolean useRun()
    {
        return false;
    }
    
    /**
     * Connect to a target. This method is called after the pre-connect
     * commands have been sent, but before a program is loaded.
     * 
     * @param session
     * @param configuration
     * @param attach
     * @throws Exception
     */
    protected void connectToTarget(Session session, 
                                   ILaunchConfiguration configuration,
                                   boolean attach)
    throws Exception 
    {
        // nothing to do here
    }
    
    @Override
    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException
    {
        // The data is the target triple from the extension definition, e.g. arm-none-eabi.
        fTarget = (String)data;
    }
    
    protected String getTarget() throws Exception
    {
        if (fTarget == null || fTarget.length() == 0)
            throw new Exception("No target specified when initializing debugger");
        return fTarget;
    }
    
    protected String getArch() throws Exception
    {
        if (fTarget == null || fTarget.length() == 0)
            throw new Exception("No target specified when initializing debugger");
        
        // The architecture is everything before the first '-', e.g. "arm-none-eabi" gives "arm".
        return fTarget.split("-")[0]; 
    }
    

    /***
     * Custom commands to run after a target connection has been established.
     */
    protected void postConnect(ILaunchConfiguration config, MISession session) 
        throws CoreException
    {
        String contents = CSDebuggerUtils.getAttribute(
                                                   config, 
                                                   StartupSequenceTab.CSL_POST_CONNECT_COMMANDS);
        // Splitting on either \r or \n gives an empty entry between the two characters of a
        // CRLF; sendCLICommands skips empty entries.
        List<String> commands = Arrays.asList(contents.split("[\r\n]"));
        try
        {
            CSDebuggerUtils.sendCLICommands(session, commands);
        }
        catch (MIException ex)
        {
            throw newCoreException("Cannot send post-connect commands", ex);
        }
    }
    
    /***
     * Custom commands to run before a target connection is established.
     */
    protected void preConnect(ILaunchConfiguration config, MISession session)
        throws CoreException
    {
        String contents = CSDebuggerUtils.getAttribute(
                                                    config, 
                                                    StartupSequenceTab.CSL_PRE_CONNECT_COMMANDS);
        List<String> commands = Arrays.asList(contents.split("[\r\n]"));
        try 
        {
            CSDebuggerUtils.sendCLICommands(session, commands);
        }
        catch (MIException ex)
        {
            throw newCoreException("Cannot send pre-connect commands", ex);
        }
    }
    
}
