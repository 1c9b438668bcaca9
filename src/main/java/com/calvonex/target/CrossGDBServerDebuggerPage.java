/*
 * Builds a GDB-server debugger page that adds a startup-sequence tab and a memory-map tab to the
 * inherited tabs, and passes each page lifecycle call on to both. Defaults, loading from a launch
 * configuration and applying to one all run the inherited step first and then each tab. Validation
 * stops at the first failure and shows that tab's message. The target name comes from the
 * extension data and forms the debugger name.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.TabFolder;

public class CrossGDBServerDebuggerPage extends org.eclipse.cdt.debug.mi.internal.ui.GDBServerDebuggerPage
                                   implements IExecutableExtension {
	MemoryRangeTab               memoryRangeTab = 
		new MemoryRangeTab(this);
	protected StartupSequenceTab startupSequenceTab = 
		new StartupSequenceTab(this);
	private String               fTarget;
	
    @Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		super.setDefaults(config);
		// A target name of arm-none-eabi gives the debugger name arm-none-eabi-gdb.
		config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME,
				            getTarget() + "-gdb");
		startupSequenceTab.setDefaults(config);
		memoryRangeTab.setDefaults(config);
	}

	public void createTabs(TabFolder tabFolder) {
		// Create the tabs
		createMainTab       (tabFolder);
		createSolibTab      (tabFolder);
		// The order of these calls fixes the tab order in the folder, so the memory map sits
		// between the startup sequence and the connection tab.
		startupSequenceTab  .createUI(tabFolder);
		memoryRangeTab      .createUI(tabFolder);
		createConnectionTab (tabFolder);
		// Both tabs' updateUI calls read their widgets, so this update must come after their
		// createUI calls.
		updateLaunchConfigurationDialog();
	}

	@Override
	public void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();
		startupSequenceTab.updateUI();
		memoryRangeTab.updateUI();
	}
	
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		if (!super.isValid(config))
			return false;

		if (!memoryRangeTab.isValid()) {
			setErrorMessage(memoryRangeTab.errorMessage());
			return false;
		}
		
		if (!startupSequenceTab.isValid()) {
			setErrorMessage(startupSequenceTab.errorMessage());
			return false;
		}
		
		return true;
	}
	
    @Override
	public void initializeFrom(ILaunchConfiguration config) {
		super.initializeFrom(config);
		startupSequenceTab.initializeFrom(config);
		memoryRangeTab.initializeFrom(config);	
    }

    @Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		super.performApply(config);
		startupSequenceTab.performApply(config);
		memoryRangeTab.performApply(config);
    }

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		
		// The extension data holds the target name
		fTarget = (String) data;
	}

	/**
	 * Returns the target as a string.
	 */
	protected String getTarget() {
		return fTarget;
	}
}
