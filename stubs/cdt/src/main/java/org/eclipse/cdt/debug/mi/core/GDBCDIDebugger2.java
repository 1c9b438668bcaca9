/* Stand-in for CDT's GDBCDIDebugger2 (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

import java.io.File;

import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/** The GDB/MI debugger: starts a session for a launch; subclasses add their start steps. */
public class GDBCDIDebugger2 {

	/**
	 * What the launch calls: a session with one target whose MI session records the commands sent (no gdb is
	 * run), then the debugger's start steps.
	 */
	public Session createSession(ILaunch launch, File executable, IProgressMonitor monitor) throws CoreException {
		Session session = new Session(new ICDITarget[] { new Target(new MISession(new CommandFactory("mi"))) }); //$NON-NLS-1$
		doStartSession(launch, session, monitor);
		return session;
	}

	/** Start steps after the session is made; the plain debugger has none. */
	protected void doStartSession(ILaunch launch, Session session, IProgressMonitor monitor) throws CoreException {
	}

	/** Shared-library settings of the session; this stand-in's sessions keep none. */
	protected void initializeLibraries(ILaunchConfiguration config, Session session) throws CoreException {
	}

	/** Whether the program gets a terminal of its own. */
	public boolean usePty(ILaunchConfiguration config) {
		return true;
	}

	protected CoreException newCoreException(Throwable exception) {
		return newCoreException(exception.getMessage(), exception);
	}

	protected CoreException newCoreException(String message, Throwable exception) {
		return new CoreException(new Status(IStatus.ERROR, MIPlugin.getUniqueIdentifier(), message, exception));
	}
}
