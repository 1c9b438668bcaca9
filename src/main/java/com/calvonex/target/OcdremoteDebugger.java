/*
 * Starts an ocdremote server process before the inherited debug session begins. doStartSession
 * builds the command line from launch configuration attributes and launches the process. It then
 * polls up to five seconds of idle time for the text JTAG SDI in the output, registers the process
 * with the launch and runs the inherited session start. Any failure while starting the server
 * becomes a CoreException, and the inherited start is then skipped.
 */
package com.calvonex.target;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.eclipse.cdt.debug.mi.core.IGDBServerMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class OcdremoteDebugger extends EmbeddedDebugger { 
	/**
	 * Each attribute key starts with the MI plugin's unique identifier.
	 */
	public static String OCDREMOTE = MIPlugin.getUniqueIdentifier() + ".OCDREMOTE";
	public static String PROCESSOR = MIPlugin.getUniqueIdentifier() + ".PROCESSOR";
	public static String DEVICE    = MIPlugin.getUniqueIdentifier() + ".DEVICE";
	public static String ADDRESS   = MIPlugin.getUniqueIdentifier() + ".ADDRESS";
	public static String SPEED     = MIPlugin.getUniqueIdentifier() + ".SPEED";
	
	/**
	 * Returns the idle milliseconds waited, counted in 100 ms steps only while no output is ready.
	 * It returns -1 if the process has exited or reading failed. Finding the text or reaching the
	 * timeout ends the loop and returns the count so far; for example, 50 idle polls reach 5000.
	 */
	private static int waitForString(final Process process, final String text, final int timeout) {
		int result = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String buffer = "";
			while (result < timeout) {
				if (reader.ready()) {
					int ch = reader.read();
					buffer += (char) ch;
					if (buffer.indexOf(text) >= 0) break;
				} else {
					boolean waiting = true;
					try {
						// exitValue throws IllegalThreadStateException while the process is still
						// running, so reaching the next line means the process has exited.
						process.exitValue();
						waiting = false;
					} catch (IllegalThreadStateException ex) {					
					}
					if (!waiting) {
						result = -1;
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					result += 100;
				}
			}
		}
		catch (IOException e) {
			result = -1;
		}
		return result;
	}
	
	@Override
	protected void doStartSession(final ILaunch launch, final Session session, IProgressMonitor monitor) throws CoreException {
		ILaunchConfiguration config = launch.getLaunchConfiguration();
		try {
			Vector<String> cmdLine = new Vector<String>();
			String path = config.getAttribute(OCDREMOTE, "");
			if (path.length() == 0)
				cmdLine.add("ocdremote.exe");
			else
				cmdLine.add(path);
			// Each option is added only when its attribute is non-empty; for example, processor X
			// and port 2000 give ocdremote.exe -c X -p 2000.
			String attr = config.getAttribute(PROCESSOR, "");
			if (attr.length() != 0) {
				cmdLine.add("-c");
				cmdLine.add(attr);
			}
			attr = config.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, "");
			if (attr.length() != 0) {
				cmdLine.add("-p");
				cmdLine.add(attr);
			}
			attr = config.getAttribute(DEVICE, "");
			if (attr.length() != 0) {
				cmdLine.add("-d");
				cmdLine.add(attr);
			}
			attr = config.getAttribute(ADDRESS, "");
			if (attr.length() != 0) {
				cmdLine.add("-a");
				cmdLine.add(attr);
			}
			attr = config.getAttribute(SPEED, "");
			if (attr.length() != 0) {
				cmdLine.add("-s");
				cmdLine.add(attr);
			}
			String[] args = new String[cmdLine.size()];
			cmdLine.toArray(args);
			Process p = Runtime.getRuntime().exec(args);
			// Startup goes on whatever waitForString returns: text found, time run out or process
			// ended.
			waitForString(p, "JTAG SDI", 5000);
			// The launch owns the server from here: its output is read and it ends with the launch.
			DebugPlugin.newProcess(launch, p, "ocdremote");
		}
		catch (Exception ex) {
			throw newCoreException("Cannot start ocdremote", ex);
		}
		// Reached only when the server started without an exception, since the catch above
		// rethrows.
		super.doStartSession(launch, session, monitor);
   }
}
