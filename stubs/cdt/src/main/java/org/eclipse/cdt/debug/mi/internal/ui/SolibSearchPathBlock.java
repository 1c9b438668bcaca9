/* Stand-in for CDT's SolibSearchPathBlock (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.internal.ui;

import org.eclipse.cdt.debug.mi.ui.IMILaunchConfigurationComponent;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** The shared-library search path part of a page; this stand-in keeps no search path settings. */
public class SolibSearchPathBlock implements IMILaunchConfigurationComponent {
	private Composite fControl;

	public void createControl(Composite parent) {
		fControl = new Composite(parent, SWT.NONE);
	}

	public Composite getControl() {
		return fControl;
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
	}
}
