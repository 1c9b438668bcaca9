/* Stand-in for CDT's GDBServerCDIDebugger2 (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core;

import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

/** The GDB/MI debugger for a GDB server: connects each target to the server. */
public class GDBServerCDIDebugger2 extends GDBCDIDebugger2 {

	/**
	 * Per target: the pre-connect step, "-target-select remote host:port" (or the serial device),
	 * then the post-connect step.
	 */
	protected void startGDBServerSession(ILaunchConfiguration config, Session session, IProgressMonitor monitor)
			throws CoreException {
		String remote;
		if (config.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_REMOTE_TCP, false)) {
			remote = config.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_HOST, "") //$NON-NLS-1$
					+ ":" + config.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			remote = config.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_DEV, ""); //$NON-NLS-1$
		}
		ICDITarget[] targets = session.getTargets();
		try {
			for (ICDITarget target : targets) {
				MISession miSession = ((Target) target).getMISession();
				preConnect(config, miSession);
				CommandFactory factory = miSession.getCommandFactory();
				miSession.postCommand(factory.createMITargetSelect(new String[] { "remote", remote })); //$NON-NLS-1$
				postConnect(config, miSession);
			}
		} catch (MIException e) {
			throw newCoreException(e);
		}
	}

	/** Step before the target is selected; none here. */
	protected void preConnect(ILaunchConfiguration config, MISession session) throws CoreException {
	}

	/** Step after the target is selected; none here. */
	protected void postConnect(ILaunchConfiguration config, MISession session) throws CoreException {
	}
}
