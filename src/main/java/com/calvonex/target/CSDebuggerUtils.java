/*
 * Static helpers shared by the debugger bridges fall into two groups. Session helpers loop over
 * every CDI target of a Session, cast each to the MI Target and post MI or CLI commands to its
 * MISession, so every target gets the same verbose flag, download, connect, backtrace-limit and
 * memory-region commands. Project helpers resolve the launch configuration's project, find the
 * active configuration's tool chain and its first linker tool, and build a linker command line
 * through that tool's command line generator. The sysroot and board lookups rest on that linker
 * lookup, and the attribute readers turn a CoreException into a default value.
 */
package com.calvonex.target;

import com.calvonex.target.util.ProgramRunner;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MITargetDownload;
import org.eclipse.cdt.debug.mi.core.command.MITargetSelect;
import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/***
 * Misc utility methods to factor out common code in debugger implementations.
 */
public class CSDebuggerUtils 
{
    /***
     * Sets the session's verbose mode based on settings in the launch
     * configuration.  Default setting is to not enable verbose-mode.
     * @param config
     * @param session
     * @throws CoreException
     */
    public static void setVerboseMode(ILaunchConfiguration config, 
                                      Session session) throws CoreException
    {
        boolean on = config.getAttribute(
                        IMILaunchConfigurationConstants.ATTR_DEBUGGER_VERBOSE_MODE, 
                        false);
        ICDITarget[] targets = session.getTargets();
        for (int i = 0; i < targets.length; i++)
        {
            // Every CDI target is assumed to be the MI Target; any other implementation makes this
            // cast throw ClassCastException.
            Target target = (Target) targets[i];
            target.enableVerboseMode(on);
        }
    }

    /**
     * Downloads the program on each target in turn by posting an MI target-download command built
     * for the session's MI version. A target that returns no MI info raises MIException through
     * sendMICommand, and the targets after it are not attempted.
     */
    public static void loadProgram(Session session) 
        throws Exception
       {
           ICDITarget[] targets = session.getTargets();
           for (int i = 0; i < targets.length; i++) {
               MISession miSession = ((Target)targets[i]).getMISession();
               CommandFactory factory = miSession.getCommandFactory();
               MITargetDownload cmd = new MITargetDownload(factory.getMIVersion());
               sendMICommand(cmd, miSession, "Could not load program on target");
           }
       }
    
    /**
     * Posts a target-select command built from the mi arguments to each target's session; a null
     * array sends nothing at all. The first target that gives no MI reply ends the loop with the
     * message "Could not connect to target".
     */
    public static void connectToTarget(Session session, String[] mi)
    throws Exception
    {
        if (mi != null)
        {
            ICDITarget[] targets = session.getTargets();
            for (int i = 0; i < targets.length; i++) {
                MISession miSession = ((Target)targets[i]).getMISession();
                CommandFactory factory = miSession.getCommandFactory();
                MITargetSelect cmd = factory.createMITargetSelect(mi);
                sendMICommand(cmd, miSession, "Could not connect to target");
            }
        }
    }
    
    /**
     * Posts the command with a timeout argument of 0L and then checks the reply: a null MIInfo
     * counts as failure and errorMsg becomes the MIException message. Exceptions raised by
     * postCommand itself pass through unchanged.
     */
    public static void sendMICommand(Command cmd, MISession miSession, String errorMsg)
           throws MIException {
        miSession.postCommand(cmd, 0L);
        MIInfo info = cmd.getMIInfo();
        if (info == null) {
            throw new MIException(errorMsg);
        }
    }


    /***
     * Limits the backtrace depth to 100 frames on every target.
     * @param session
     * @throws MIException
     */
    public static void limitBacktrace(Session session) throws MIException 
    {
        ICDITarget[] targets = session.getTargets();
        for (int i = 0; i < targets.length; i++) {
            MISession miSession = ((Target)targets[i]).getMISession();
            miSession.postCommand(new CLICommand("set backtrace limit 100"));
        }
    }  
    
    /***
     * Attempt to detect the sysroot by asking the project's linker
     * (-print-sysroot).
     * @param config
     * @return - the sysroot location as a string, or null if the sysroot
     * couldn't be found/doesn't exist.
     */
    public static String determineSysrootLocation(ILaunchConfiguration config)
    {
        // getProject returns null when the configuration names no project, and that null goes
        // straight on to the project overload.
        IProject project = getProject(config);
        return determineSysrootLocation(project);
    }
    
    /**
     * Builds the project's linker command with -print-sysroot appended, runs it through
     * ProgramRunner and reads the first output line as a path. Every exception is swallowed, so an
     * empty output (where lines[0] throws) or a failing run ends in null, as does a path that is
     * not an existing directory.
     */
    public static String determineSysrootLocation(IProject project)
    {
        String loc = null;
        try
        {
            String command = getLinkerCommand(project, "-print-sysroot");
            String[] lines = ProgramRunner.outputLines(command, 5);
            File file = new File(lines[0]);
            // Only an existing directory is reported.
            if (file.exists() && file.isDirectory())
            {
                loc = file.getCanonicalPath();
            }
        }
        catch (Exception ex)
        {
        	
        }
        return loc;
    }
    
    /**
     * Returns the full linker command line with flag placed after the linker's own flags, or null
     * when the project is null or its tool chain has no linker tool. If reading the tool's flags
     * throws BuildException, the line holds only the command and flag.
     */
    public static String getLinkerCommand(IProject project, String flag)
    {
        String retVal = null;
        if (project != null)
        {
            ITool linker = getLinkerTool(project);
            if (linker != null)
            {
                String toolCommand = linker.getToolCommand();
                String[] flags = null;
                try {
                    flags = linker.getToolCommandFlags(null, null);
                } catch (BuildException e) {
                    flags = new String[0];
                }
                List<String> all_flags = new ArrayList<String>(
                                           Arrays.asList(flags));
                all_flags.add(flag);
                
                IManagedCommandLineGenerator gen = linker.getCommandLineGenerator();
                IManagedCommandLineInfo info = null;
                // For this plug-in's CommandLineGenerator the trailing true turns off its sysroot
                // probe; the probe itself calls this method, so without the flag each linker
                // command would start another probe.
                if (gen instanceof CommandLineGenerator)
                    info = ((CommandLineGenerator)gen).generateCommandLineInfo(
                                    linker,
                                    toolCommand, // command
                                    all_flags.toArray(new String[0]),
                                    "",    // no output flag
                                    "",      // no output prefix
                                    "",   // no out name
                                    new String[0], // no param
                                    linker.getCommandLinePattern(),true);
                else
                    info = gen.generateCommandLineInfo(
                    		linker,
                    		toolCommand, // command
                    		all_flags.toArray(new String[0]),
                    		"",    // no output flag
                    		"",      // no output prefix
                    		"",   // no out name
                    		new String[0], // no param
                    		linker.getCommandLinePattern());
                
                retVal = info.getCommandLine();
            }
        }
        return retVal;
    }

    /**
     * Scans the active tool chain's tools in the order getTools gives them and keeps the first
     * whose id contains "linker"; null means none matched.
     */
    public static ITool getLinkerTool(IProject project)
    {
        IToolChain chain = getToolChain(project);
        ITool[] tools = chain.getTools();
        ITool tool = null;
        for (ITool t : tools)
        {
        	if (t.getId().contains("linker"))
        	{
        		tool = t;
        		break;
        	}
        }
        return tool;
    }
    
    /**
     * Goes from the project's CDT description to its active configuration and on to the
     * managed-build configuration for it. No step checks for null, so the project must have a CDT
     * description with a managed active configuration.
     */
    public static IToolChain getToolChain(IProject project)
    {
    	ICProjectDescription pd = CDTPropertyManager.getProjectDescription(project);
        ICConfigurationDescription cd = pd.getActiveConfiguration();
        IConfiguration config = ManagedBuildManager.getConfigurationForDescription(
                cd.getConfiguration());
        IToolChain chain = config.getToolChain();
        return chain;
    }
    
    /***
     * @param config
     * @return true if the sysroot for this configuration is detectable, false
     * if it needs to be configured by the user.  If the project is unknown or
     * has no build information, returns false
     */
    public static boolean isSysrootDetectable(ILaunchConfiguration config)
    {
        boolean detectable = true;
        IProject p = getProject(config);
        if (p == null)
        {
            // Don't know the project, ehh, punt
            detectable = false;
        }
        else
        {
            if (!ManagedBuildManager.canGetBuildInfo(p))
                detectable = false;
            else
            {
                IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(p);
                IManagedProject project = info.getManagedProject();
                if (project == null || project.getProjectType() == null)
                {
                	// The project is missing toolchain configurations
                	detectable = false;
                }
                else
                {
                	detectable = true;
                }
            }
        }
        return detectable;
    }
    
    /***
     * @param config
     * @return true if this configuration defines a sysroot and it should be
     * used to download/debug the project; false, if not (e.g. a -nosysroot
     * toolchain).
     */
    public static boolean usesSysroot(ILaunchConfiguration config)
    {
        // Starts from true and keeps it whenever the project, its build info or its project type
        // is unknown; only a managed project whose usesSysroot() reports false turns the answer to
        // false.
        boolean usesSysroot = true;
        IProject p = getProject(config);
        if (p == null)
            return usesSysroot;
        else
        {
            if (!ManagedBuildManager.canGetBuildInfo(p))
                return usesSysroot;
            else
            {
                IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(p);
                IManagedProject project = info.getManagedProject();
                if (project == null || project.getProjectType() == null)
                    return usesSysroot;
                if (project != null && !project.usesSysroot())
                    usesSysroot = project.usesSysroot();
            }
        }
        return usesSysroot;
    }

    public static IProject getProject(ILaunchConfiguration config)
    {
        IProject project = null;
        try {
            // A missing name, one that is blank after trimming, or a CoreException while reading
            // it all give null.
            String projectName = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String) null);
            if (projectName == null) {
                return null;
            }
            projectName = projectName.trim();
            if (projectName.length() >0) 
                project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        }
        catch (CoreException ex)
        {
            return null;
        }
        
        return project;
    }

    /***
     * If the ROM range override is enabled and the first range has an
     * address and length, mark that range read-only in GDB.
     * @param config
     * @param session
     * @throws CoreException
     */
    public static void applyMemoryRanges(ILaunchConfiguration config,
                                         Session session) 
    throws CoreException, MIException
    {
        String rangeCommand = null;
        // Nothing is sent unless the override attribute is set; with it set but no ranges, or an
        // empty address or length, rangeCommand stays null and GDB's memory regions are left as
        // they were.
        if (config.getAttribute(ServerConfiguration.ATTR_ROM_RANGE_OVERRIDE, false))
        {	        
            List<List<String>> ranges = ServerConfiguration.getRomRanges(config);
            if (ranges == null || ranges.size() == 0)
            {
                rangeCommand = null;
            }
            else
            {
                // Only the first range is marked read-only.
                List<String> firstRange = ranges.get(0);
                // Each range is a list whose first entry is the start address and second the
                // length, both as text.
                String address = firstRange.get(0);
                String length = firstRange.get(1);
                if (address.length() != 0 && length.length() != 0)
                {
                    String end = ServerConfiguration.getRangeEnd(address, length);
                    BigInteger addr = ServerConfiguration.parseValue(address);
                    // The start is printed again in upper-case hex, so if parseValue gives 32768
                    // the command reads "mem 0x8000 <end> ro", with the end text used just as
                    // getRangeEnd returns it.
                    rangeCommand = "mem 0x" + addr.toString(16).toUpperCase() +
                                   " " + end + " ro";
		        }
            }
                    
	        ICDITarget[] targets = session.getTargets();
	        if (rangeCommand != null)
            {
	            for (int i = 0; i < targets.length; i++) {
	                MISession miSession = 
	                    ((Target)targets[i]).getMISession();
	                // Order matters: turning inaccessible-by-default off keeps memory outside the
	                // defined region readable, and del mem drops regions set earlier, so each
	                // target ends with this one read-only range.
	                miSession.postCommand(
	                        new CLICommand("set mem inaccessible-by-default off"));
	                miSession.postCommand(new CLICommand("del mem"));
	                miSession.postCommand(new CLICommand(rangeCommand));
	            }
	        }
        }
    }
    
    /**
     * Gives "" both when the attribute is absent and when reading it fails, so callers can split
     * the value or test its length without a null check.
     */
    public static String getAttribute(ILaunchConfiguration config, String attr)
    {
        String value = "";
        try 
        {
            value = config.getAttribute(attr, "");
        }
        catch (CoreException e)
        {}
        return value;
    }
    
    /**
     * Same pattern for booleans: dflt comes back when the attribute is absent or a CoreException
     * occurs.
     */
    public static boolean getAttribute(ILaunchConfiguration config, String attr, boolean dflt)
    {
        boolean value = dflt;
        try
        {
            value = config.getAttribute(attr, dflt);
        }
        catch (CoreException e)
        {}
        return value;
    }
 
    /**
     * Each non-empty entry is sent as its own CLI command in list order (an empty line would make
     * gdb repeat the previous command); the first failure stops the rest.
     */
    public static void sendCLICommands(MISession session, List<String> commands)
         throws MIException
    {
        for (String command : commands)
        {
            CLICommand cmd;
            if (command.length() == 0) continue;
            cmd = new CLICommand(command);
            session.postCommand(cmd);
        }
    }

    /**
     * Finds the board option of the tool chain that owns the project's linker and returns its
     * value after the last dot, e.g. "x.y.board.evb" gives "evb"; a value with no dot comes back
     * whole, since lastIndexOf gives -1 and substring starts at 0. Null comes back for a null
     * project or when no matching option yields a value.
     */
    public static String recommendedBoard(IProject project)
    {
    	if (project != null)
    	{
    		ITool linker = getLinkerTool(project);
    		IToolChain tc = (IToolChain) linker.getParent();
    		IOption[] boardCandidates = tc.getOptions();
    		for (IOption op : boardCandidates)
    		{
    			if (op.getId().contains("debug.general.board"))
    			{
    				String b = null;
    				// A failure while reading the value leaves b null, so the loop moves on to the
    				// next matching option.
    				try { b = op.getStringValue(); } catch (Exception e) {};
    				if (b != null)
    				{
	    				int ix = b.lastIndexOf('.');
	    				return b.substring(ix + 1);
    				}
    			}
    		}
    	}
    	
    	return null;
    }
}
