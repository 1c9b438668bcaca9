/*
 * Builds tool command lines by adding the tool chain's visible boolean, enumerated and string
 * options to the given flags before the managed-build base generator expands the pattern. For a
 * linker's sysroot option it instead compiles and links a one-line C program with the project's
 * linker, reads the dynamic-linker path from the resulting ELF and turns it into rpath and
 * --dynamic-linker flags under the sysroot. The probe builds its command through
 * CSDebuggerUtils.getLinkerCommand, which calls back here with probing turned off. The
 * suppressSysrootError field keeps repeated failed probes from logging again until a probe goes
 * through.
 */
package com.calvonex.target;

import com.calvonex.target.util.ProgramRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineGenerator;
import org.eclipse.cdt.utils.elf.Elf;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/***
 * Subclass of the default ManagedCommandLineGenerator that adds the
 * tool chain's options to the command line and, for linkers, derives
 * rpath/dynamic-linker flags from the target sysroot.
 */
@SuppressWarnings("restriction")
public class CommandLineGenerator extends ManagedCommandLineGenerator 
{
	/**
	 * Set once a probe failure has been logged and cleared when a probe pass ends without error,
	 * so a run of failures logs a single message.
	 */
	private boolean suppressSysrootError = false;
	
    @Override
    public IManagedCommandLineInfo generateCommandLineInfo( 
            ITool tool, 
            String commandName, 
            String[] flags, 
            String outputFlag, 
            String outputPrefix, 
            String outputName, 
            String[] inputResources,
            String commandLinePattern) {
    	// The standard entry point always allows the sysroot probe; whether it runs still depends
    	// on the tool being a linker.
    	return  generateCommandLineInfo(tool, commandName, flags, outputFlag, 
    									outputPrefix, outputName, inputResources,
    									commandLinePattern, false);
    }

    /**
     * Option text is added in the order getOptions returns the options; options hidden by their
     * applicability calculator or of another value type add nothing. Any exception stops further
     * options and is logged, and the base generator still runs with the flags gathered so far.
     */
    public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, 
                String commandName, 
                String[] flags, 
                String outputFlag, 
                String outputPrefix, 
                String outputName, 
                String[] inputResources,
                String commandLinePattern,
                boolean dont_probe_for_sysroot)
    {
        String toolKind = tool.getToolKind();
        IToolChain chain = (IToolChain)tool.getParent();
        IConfiguration config = chain.getParent();
        IOption[] options = chain.getOptions();
        List<String> cmdOptions = new ArrayList<String>();
        cmdOptions.addAll(Arrays.asList(flags));
        
        try 
        {
            for (int i = 0; i < options.length; i++) 
            {
                IOption option = options[i];
                IOptionApplicability applicability = option.getApplicabilityCalculator();
                boolean visible = true;
                if (applicability != null) 
                {
                	visible = applicability.isOptionUsedInCommandLine(config, chain, option);
                }
                
                int valueType = option.getValueType();
                if (!visible) 
                    continue;
                if (valueType != IOption.BOOLEAN && valueType != IOption.ENUMERATED && 
                    valueType != IOption.STRING) 
                	continue;
                
                String val = null;
                
                // If we got here, the option is visible and is a boolean,
                // enumerated or string option.
                
                boolean isSysRoot = option.getId().contains("general.sysroot_on_target");
                // The sysroot option is probed only for linkers with probing enabled; in every
                // other case it adds nothing, because val stays null and the empty check below
                // skips it.
                if (isSysRoot && !dont_probe_for_sysroot && toolKind.equals("linker"))
                {
                	String sysroot = null;
                	// Probe the sysroot: link a trivial program and read the
                	// dynamic linker it was given.
                	String loc = option.getStringValue();
                	// A trailing slash is dropped so the joined paths below don't get a double
                	// slash; an empty value skips the probe entirely.
                	if (loc.endsWith("/"))
                		loc = loc.substring(0, loc.length() - 1);
					if (loc.length() != 0)
					{
                    	IResource res = config.getOwner();
                    	if (res instanceof IProject)
                    	{
                    		IProject p = (IProject) res;
                            String compile_line = "";
                			File fTemp = File.createTempFile("sgxxprobe", ".c");
                            FileWriter fw = new FileWriter(fTemp);
                            String mainSrc = "int main() {}";
                            fw.write(mainSrc);
                            fw .close();
                            File oTemp = File.createTempFile("sgxxprobe", ".elf");
                            // The source file, -o and output path go in as the extra flag, so the
                            // linker line compiles and links the probe in one step.
                            compile_line += fTemp.getAbsolutePath() + " " + "-o "
                                            + oTemp.getAbsolutePath();
                            String linkerCommand = CSDebuggerUtils.getLinkerCommand(p, compile_line);
                            
                            try
                            {
                                ProgramRunner.outputLines(linkerCommand, 5);
                                Elf elf = new Elf(oTemp.getAbsolutePath());
                                Elf.PHdr[] prgHdrs = elf.getPHdrs();
                                for (Elf.PHdr header : prgHdrs)
                                {
                                	// Program header type 3 (PT_INTERP) holds
                                	// the path of the dynamic linker.
                                	if (header.p_type == 3L)
                                	{
                                		byte[] linkerData = header.loadData();
                                		String interprExe = new String(linkerData);
                                		int sepIx = interprExe.lastIndexOf('/');
                                		String lib = interprExe.substring(0, sepIx);
                                		// Example: with sysroot /opt/sr and interpreter
                                		// /lib/ld.so.1, lib is /lib and val becomes
                                		// -Wl,-rpath=/opt/sr/lib:/opt/sr/usr/lib
                                		// -Wl,--dynamic-linker=/opt/sr/lib/ld.so.1.
                                		val = "-Wl,-rpath=$base$lib:$base/usr$lib -Wl,--dynamic-linker=$base$interpreter";
    	                            	val = val.replace("$base", loc);
    	                            	val = val.replace("$lib", lib);
                                		val = val.replace("$interpreter", interprExe);
                                		break;
                                	}
                                }
                                elf.dispose();
                                if (val == null)
                                	sysroot = "could not detect dynamic linker from binary";
                            }
                            catch (Exception ece)
                            {
                            	sysroot = ece.getMessage();
                            	ece.printStackTrace();
                            }
                            // Both temporary files are deleted whether the probe worked or not,
                            // because any exception from the run is caught above.
                            fTemp.delete();
                            oTemp.delete();
                    	}
					}
                	// A null sysroot here also covers an empty option value or a configuration not
                	// owned by a project, which resets the flag without logging.
                	if (sysroot != null && ! suppressSysrootError)
                	{
    					SGPPPlugin.log("Could not determine sysroot layout: " + sysroot, null);
    					suppressSysrootError = true;
                	}
                	else if (sysroot == null)
                		suppressSysrootError = false;
                	
                }
                else if (!isSysRoot)
                {
                	val = option.getCommandForToolKind(toolKind);
                }
                if (val == null || val.length() == 0)
                    continue;
                
                val = val.trim();
                // When the option concatenates, its text is joined to the previous entry with no
                // space, e.g. a previous "-L" and a value "/opt" become "-L/opt"; with no previous
                // entry it stands alone.
                boolean separate = option.getConcatenationFlagForToolKind(toolKind);
                if (separate) 
                {
                    // Append to the previous option instead of adding a new one.
                    if (cmdOptions.size() == 0) 
                    {
                        cmdOptions.add(val);
                    } else 
                    {
                        int last = cmdOptions.size() - 1;
                        String lastOption = cmdOptions.get(last);
                        lastOption += val;
                        cmdOptions.set(last, lastOption);            
                    }
                    
                } else 
                {
                    cmdOptions.add(val);
                }
            }
        } catch (Exception ex) 
        {
            SGPPPlugin.log("Cannot generate options", ex);
        }
        return super.generateCommandLineInfo(tool, commandName, cmdOptions.toArray(new String[0]), 
                outputFlag, outputPrefix, outputName, inputResources, commandLinePattern);
    } 
}
