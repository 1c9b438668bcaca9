/* Stand-in for CDT's GDBServerDebuggerPage (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.internal.ui;

import org.eclipse.cdt.debug.mi.core.IGDBServerMILaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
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
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText("Connection"); //$NON-NLS-1$
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		item.setControl(composite);
		new Label(composite, SWT.NONE).setText("Type:"); //$NON-NLS-1$
		fTypeCombo = new Combo(composite, SWT.READ_ONLY);
		fTypeCombo.setItems(new String[] { "TCP", "Serial" }); //$NON-NLS-1$ //$NON-NLS-2$
		fTypeCombo.select(0);
		new Label(composite, SWT.NONE).setText("Host name or IP address:"); //$NON-NLS-1$
		fHostText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fHostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(composite, SWT.NONE).setText("Port number:"); //$NON-NLS-1$
		fPortText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(composite, SWT.NONE).setText("Serial device:"); //$NON-NLS-1$
		fDeviceText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fDeviceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fTypeCombo.addModifyListener(e -> {
			if (!isInitializing())
				updateLaunchConfigurationDialog();
		});
		fHostText.addModifyListener(e -> {
			if (!isInitializing())
				updateLaunchConfigurationDialog();
		});
		fPortText.addModifyListener(e -> {
			if (!isInitializing())
				updateLaunchConfigurationDialog();
		});
		fDeviceText.addModifyListener(e -> {
			if (!isInitializing())
				updateLaunchConfigurationDialog();
		});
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
