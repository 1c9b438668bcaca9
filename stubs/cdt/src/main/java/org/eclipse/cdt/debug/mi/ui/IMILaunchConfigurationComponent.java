/* Stand-in for CDT's IMILaunchConfigurationComponent (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.ui;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

/** A part of a debugger page that edits some launch configuration attributes. */
public interface IMILaunchConfigurationComponent {
	public void createControl(Composite parent);

	public void initializeFrom(ILaunchConfiguration configuration);

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration);

	public void performApply(ILaunchConfigurationWorkingCopy configuration);
}
