/* Stand-in for CDT's AbstractCDebuggerPage (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

/** Base of the debugger pages shown in a C/C++ launch's Debugger tab. */
public abstract class AbstractCDebuggerPage extends AbstractLaunchConfigurationTab {

	/** Lets the page's helpers ask the launch dialog to refresh. */
	public void publicUpdateLaunchConfigurationDialog() {
		updateLaunchConfigurationDialog();
	}
}
