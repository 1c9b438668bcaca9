/* Stand-in for CDT's GDBServerDebuggerPage (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.internal.ui;

import org.eclipse.cdt.debug.mi.core.IGDBServerMILaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

/** The GDB page for a GDB server: adds the Connection tab (TCP host and port, or a serial device). */
public class GDBServerDebuggerPage extends StandardGDBDebuggerPage {
	private Combo fTypeCombo;
	private Text fHostText;
	private Text fPortText;
	private Text fDeviceText;

	public void createTabs(TabFolder tabFolder) {
		super.createTabs(tabFolder);
		createConnectionTab(tabFolder);
	}

	protected void createConnectionTab(TabFolder tabFolder) {
		Composite composite = createTab(tabFolder, "Connection", 2); //$NON-NLS-1$
		new Label(composite, SWT.NONE).setText("Type:"); //$NON-NLS-1$
		fTypeCombo = new Combo(composite, SWT.READ_ONLY);
		fTypeCombo.setItems(new String[] { "TCP", "Serial" }); //$NON-NLS-1$ //$NON-NLS-2$
		fTypeCombo.select(0);
		fHostText = createText(composite, "Host name or IP address:"); //$NON-NLS-1$
		fPortText = createText(composite, "Port number:"); //$NON-NLS-1$
		fDeviceText = createText(composite, "Serial device:"); //$NON-NLS-1$
		// A change of type here only refreshes the dialog, and all three fields stay shown in this
		// stub, unlike CDT, whose Connection tab shows just the TCP host and port or just the
		// serial settings, to match the chosen type.
		fTypeCombo.addModifyListener(e -> changed());
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_REMOTE_TCP, true);
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_HOST, "localhost"); //$NON-NLS-1$
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, "10000"); //$NON-NLS-1$
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_DEV, "/dev/ttyS0"); //$NON-NLS-1$
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);
		if (fHostText == null)
			return;
		boolean initializing = isInitializing();
		setInitializing(true);
		try {
			fTypeCombo.select(configuration.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_REMOTE_TCP, true) ? 0 : 1);
			fHostText.setText(configuration.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_HOST, "")); //$NON-NLS-1$
			fPortText.setText(configuration.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, "")); //$NON-NLS-1$
			fDeviceText.setText(configuration.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_DEV, "")); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		setInitializing(initializing);
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		super.performApply(configuration);
		if (fHostText == null)
			return;
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_REMOTE_TCP, fTypeCombo.getSelectionIndex() == 0);
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_HOST, fHostText.getText().trim());
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, fPortText.getText().trim());
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_DEV, fDeviceText.getText().trim());
	}
}
