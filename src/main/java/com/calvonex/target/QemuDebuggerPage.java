/*
 * Adds a QEMU Options tab to the cross-GDB debugger page, with a processor combo whose choices
 * depend on the target architecture, and stores the chosen name under
 * QemuDebugger.QEMU_PROCESSOR_NAME. The processor list is built lazily by initProcessors and then
 * shared: setDefaults stores its first entry and createTabs fills the combo from it. performApply
 * and initializeFrom touch the combo only after createTabs has created it; before that only the
 * superclass work runs.
 */
package com.calvonex.target;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Debugger launch configuration page for QEMU.
 * 
 */
public class QemuDebuggerPage extends CrossGDBDebuggerPage
{    
    /**
     * Cached processor names for the current architecture; null until initProcessors first runs,
     * after which it is never rebuilt.
     */
    private String[] fProcessors;
    private Combo fProcessor;

    public QemuDebuggerPage() throws CoreException
    {
	// Passes false to the inherited startup sequence tab's setConfigureLoad before any tab is
	// built.
	startupSequenceTab.setConfigureLoad(false);
    }
    
    private void initProcessors()
    {
	// The early return keeps the first list, so the architecture is read only once per page.
	if (fProcessors != null)
	    return;
	
        String arch = getArchSafe();
        
        // Entry 0 is the default. For example, arm gives "any", powerpc has no "any" and defaults
        // to "603", and any other architecture gets a single empty name.
        if (arch.equals("arm"))
            fProcessors = new String[] {
        	    "any",
        	    "arm926",
        	    "cortex-a8",
        	    "cortex-m3"
            };
        else if (arch.equals("m68k"))
            fProcessors = new String[] {
        	    "any",
        	    "m5206",
        	    "m5208",
        	    "cfv4e"
            };
        else if (arch.equals("powerpc"))
            fProcessors = new String[] {
        	    "603",
        	    "7400"
            };
        else
            fProcessors = new String[] {
        	    ""
            };
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {    
	super.setDefaults(configuration);
	
	initProcessors();
	// The first processor of the list becomes the default, for example an empty string for an
	// unlisted architecture.
	configuration.setAttribute(QemuDebugger.QEMU_PROCESSOR_NAME, 
		fProcessors[0]);
    }

    @Override
    public void createTabs(TabFolder folder)
    {
	super.createTabs(folder);
	
	TabItem processorTab = new TabItem(folder, 0);
	processorTab.setText("QEMU Options");
	
	// The tab's control is the marginless composite, and the two-column grid inside it places the
	// label beside the combo.
	Composite marginless = UIUtils.createMarginlessComposite(1, folder);
	Composite composite = new Composite(marginless, 0);
	composite.setLayout(new GridLayout(2, false));
	composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	processorTab.setControl(marginless);
    
	Label label = new Label(composite, 0);
	label.setText("Processor");
    
	fProcessor = new Combo(composite, 0);
	
	initProcessors();
	for (int i = 0; i < fProcessors.length; i++)
	    fProcessor.add(fProcessors[i]);
	// Selecting entry 0 matches what setDefaults stores, so a fresh configuration and the combo
	// agree.
	fProcessor.select(0);
	fProcessor.addModifyListener(new ModifyListener() {
	    public void modifyText(ModifyEvent event)
	    {
		// Any edit of the combo text marks the dialog as changed, so performApply later stores the
		// new name.
		updateLaunchConfigurationDialog();
	    }
	});
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
	super.performApply(configuration);   

	// The combo exists only after createTabs, so this guard skips the attribute while the tabs are
	// not built.
	if (fProcessor != null)
	    configuration.setAttribute(QemuDebugger.QEMU_PROCESSOR_NAME,
		    fProcessor.getText());
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
	super.initializeFrom(configuration);

	if (fProcessor != null)
	    try
	    {
		String processorName = configuration.getAttribute(
			QemuDebugger.QEMU_PROCESSOR_NAME, "");
		// Selects the item equal to the stored name. If none matches, for example a stored "" on
		// arm, the current selection stays. A CoreException while reading the attribute also
		// leaves the combo as it is.
		for (int i = 0; i < fProcessor.getItemCount(); i++)
		    if (fProcessor.getItem(i).equals(processorName))
			fProcessor.select(i);
	    }
	    catch (CoreException e)
	    {
	    }
    }
}
