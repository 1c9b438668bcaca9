/* Stand-in for CDT's CDTPropertyManager (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;

/** A project's description is its managed build info's: the active configuration (null without build info). */
public class CDTPropertyManager {

	public static ICProjectDescription getProjectDescription(IProject project) {
		final IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null)
			return null;
		return () -> ((ManagedProject) info).getConfiguration();
	}
}
