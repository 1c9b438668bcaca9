/*
 * Extends the standard GDB debugger page with a startup-sequence tab and a memory-range tab,
 * forwarding each lifecycle call (tab creation, defaults, loading, applying, validation and UI
 * refresh) to the base page first and then to both tabs. The target triple comes from the
 * extension's initialization data and feeds the default debugger name.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.internal.ui.StandardGDBDebuggerPage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.TabFolder;

public class CrossGDBDebuggerPage extends StandardGDBDebuggerPage implements IExecutableExtension
{

    private MemoryRangeTab memoryRangeTab;
    
    protected StartupSequenceTab    startupSequenceTab;
    
    private String fTarget;
    
    /**
     * Both tabs exist before createTabs or any other call reaches them, and checkLicense runs only
     * after they are built.
     */
    public CrossGDBDebuggerPage() throws CoreException
    {
        super();
        memoryRangeTab = new MemoryRangeTab(this);
        startupSequenceTab = new StartupSequenceTab(this);
   
        // ensure session has a valid license
        SGPPPlugin.getDefault().checkLicense();
    }

    @Override
    public void createTabs(TabFolder tabFolder)
    {
        super.createTabs(tabFolder);
        startupSequenceTab.createUI(tabFolder);
        memoryRangeTab.createUI(tabFolder);
    }
    
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy config)
    {
        super.setDefaults(config);
        // The debugger name is the triple plus "-gdb", e.g. arm-none-eabi gives arm-none-eabi-gdb,
        // and it replaces whatever value the base defaults set.
        config.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME,
                getTarget() + "-gdb");
        startupSequenceTab.setDefaults(config);
        memoryRangeTab.setDefaults(config);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration config)
    {
        super.initializeFrom(config);
        startupSequenceTab.initializeFrom(config);
        memoryRangeTab.initializeFrom(config);
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy config)
    {
        super.performApply(config);
        startupSequenceTab.performApply(config);
        memoryRangeTab.performApply(config);
    }

    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException
    {
        fTarget = (String)data;
    }
    
    // return target triple, e.g. arm-none-eabi
    protected String getTarget()
    {
        return fTarget;
    }
    
    // return target architecture, e.g. arm 
    protected String getArch() throws Exception
    {
        if (fTarget == null || fTarget.length() == 0)
            throw new Exception("No target specified when initializing debugger");
        
        return fTarget.split("-")[0]; 
    }

        
    /**
     * Same split as getArch, but a missing target gives "" instead of an exception, for callers
     * that cannot throw.
     */
    protected String getArchSafe()
    {
        if (fTarget == null || fTarget.length() == 0)
            return "";
        
        return fTarget.split("-")[0]; 
    }
    
    /**
     * Checks stop at the first failure: the plug-in license, then the base page, then the startup
     * tab and then the memory tab, each failing tab supplying its own error message.
     */
    @Override
    public boolean isValid(ILaunchConfiguration config)
    {
        // check license
        if (!SGPPPlugin.getDefault().hasLicense())
        {
            setErrorMessage("No SourceryG++ license");
            // Clearing the message leaves only the error text on the page.
            setMessage(null);
            return false;
        }
        // check for valid gdb installation if applicable
        if (!super.isValid(config))
            return false;
        // Allow each tab to define its valid settings.
        if (!startupSequenceTab.isValid())
        {
            setErrorMessage(startupSequenceTab.errorMessage());
            return false;
        }
        if (!memoryRangeTab.isValid())
        {
            setErrorMessage(memoryRangeTab.errorMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void updateLaunchConfigurationDialog()
    {
        super.updateLaunchConfigurationDialog();
        startupSequenceTab.updateUI();
        memoryRangeTab.updateUI();
    }

}
