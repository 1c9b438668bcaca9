/*
 * Extends the GDB shared-library block with a sysroot group: a translate / do-not-translate radio
 * pair plus target and host path fields. The values are stored under the three SYSROOT keys that
 * ServerDebugger reads before connecting. createControlContents builds the widgets, and
 * initializeFrom and performApply move values between the widgets and the configuration.
 * setDefaultsFromProject fills both paths from the project's tool chain once per block, guarded by
 * fProject. activated hides the group when the configuration does not use a sysroot, then tries
 * the project defaults.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.internal.ui.GDBSolibBlock;
import org.eclipse.cdt.debug.mi.ui.IMILaunchConfigurationComponent;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Block for configuring shared library options when debugging.
 */
public class SolibBlock extends GDBSolibBlock
{
    /**
     * Boolean key; when true, ServerDebugger sets the GDB sysroot values from the two path keys.
     */
    public static final String SYSROOT_PATH_TRANSLATION = 
	MIPlugin.getUniqueIdentifier() + ".CSL_SYSROOT_PATH_TRANSLATION";
    public static final String SYSROOT_ON_HOST =
        MIPlugin.getUniqueIdentifier() + ".CSL_SYSROOT_ON_HOST";
    public static final String SYSROOT_ON_TARGET = 
        MIPlugin.getUniqueIdentifier() + ".CSL_SYSROOT_ON_TARGET";
    
    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
	// Initialize the widgets from the stored settings
	// Both radio buttons are set, so a choice shown for an earlier configuration does not stay
	fTranslateButton.setSelection(CSDebuggerUtils.getAttribute(configuration, SYSROOT_PATH_TRANSLATION, false));
	// After this, exactly one radio is selected.
	fDontTranslateButton.setSelection(!fTranslateButton.getSelection());

	fOnTarget.setText(CSDebuggerUtils.getAttribute(configuration, SYSROOT_ON_TARGET));
	fOnHost.setText(CSDebuggerUtils.getAttribute(configuration, SYSROOT_ON_HOST));
	// When a project is found, setting fProject makes later setDefaultsFromProject calls return
	// early, so project-derived values do not overwrite the loaded ones.
	fProject = CSDebuggerUtils.getProject(configuration);
	// Enables the path fields and the reset button only while translation is selected.
	updateEnableness();
	
	super.initializeFrom(configuration);
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
	// Store the settings for these widgets
	configuration.setAttribute(SYSROOT_PATH_TRANSLATION, 
		fTranslateButton.getSelection());
	configuration.setAttribute(SYSROOT_ON_TARGET, fOnTarget.getText());
	configuration.setAttribute(SYSROOT_ON_HOST, fOnHost.getText());

	super.performApply(configuration);
    }
    
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy config)
    {
	// Defaults are translation off and a target path of "/"; project values found by
	// setDefaultsFromProject may then replace them.
	config.setAttribute(SYSROOT_PATH_TRANSLATION, false);
	config.setAttribute(SYSROOT_ON_TARGET, "/");
	setDefaultsFromProject(config);
	
	super.setDefaults(config);
    }
    
    public SolibBlock(IMILaunchConfigurationComponent mainTab, 
	    boolean globalDefaultValue, boolean globalAutoSolibValue)
    {
	super(mainTab, globalDefaultValue, globalAutoSolibValue);
    }
    
    @Override
    protected void createControlContents(Composite parent) 
    {
	// Shared by both radios: calls the inherited updateButtons and changed so the dialog sees the
	// edit.
	SelectionAdapter changeListener = new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent event)
	    {
		updateButtons();
		changed();
	    }
	};

	ModifyListener textChangeListener = new ModifyListener() {
	    public void modifyText(ModifyEvent e)
	    {
		updateButtons();
		changed();
	    }
	};
	
	fSysrootGroup = new Group(parent, 0);
	fSysrootGroup.setText("Sysroot pathname translation");
	// A GridData is required here because activated casts the group's layout data to GridData to
	// toggle exclude.
	GridData gd = new GridData();
	gd.horizontalAlignment = GridData.FILL;
	gd.grabExcessHorizontalSpace = true;
	fSysrootGroup.setLayoutData(gd);
	GridLayout layout = new GridLayout(1, false);
	fSysrootGroup.setLayout(layout);
	
	fTranslateButton = new Button(fSysrootGroup, SWT.RADIO);
	fTranslateButton.setText("Translate sysroot pathnames");
	fTranslateButton.addSelectionListener(changeListener);
	
	Composite pathComposite = UIUtils.createMarginlessComposite(2, 
	    fSysrootGroup);
	// Indents the path rows by 24 so they sit under the translate radio.
	UIUtils.indent(pathComposite, 24);
	
	Label pathLabel = new Label(pathComposite, 0);
	pathLabel.setText("Pathname on target");
	
	fOnTarget = new Text(pathComposite, SWT.BORDER);
	fOnTarget.addModifyListener(textChangeListener);
	UIUtils.grabAllWidth(fOnTarget);
	
	pathLabel = new Label(pathComposite, 0);
	pathLabel.setText("Pathname on host");
	
	fOnHost = new Text(pathComposite, SWT.BORDER);
	fOnHost.addModifyListener(textChangeListener);
	UIUtils.grabAllWidth(fOnHost);
	
	// The empty label fills the first column, so the reset button lines up under the text fields.
	pathLabel = new Label(pathComposite, 0);
	fResetButton = new Button(pathComposite, SWT.PUSH);
	fResetButton.setText("Reset to default");
	fResetButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent event)
	    {
		// The default pathname is the determined location, if 
		// available. Otherwise it's the empty string.
		if (fProject == null)
		    return;
		
		String value = CSDebuggerUtils.determineSysrootLocation(fProject);
		if (value == null)
		    value = "";
		fOnHost.setText(value);
	    }
	});
	
	// SWT radios also fire when deselected, so this listener disables the fields when the other
	// radio is chosen and enables them when this one is.
	fTranslateButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e)
	    {
		updateEnableness();
	    }
	});
	
	fDontTranslateButton = new Button(fSysrootGroup, SWT.RADIO);
	fDontTranslateButton.setText("Do not translate sysroot pathnames");
	fDontTranslateButton.addSelectionListener(changeListener);
	
	Label optionNote = new Label(fSysrootGroup, SWT.WRAP);
	optionNote.setText("Select this option if the target library paths " +
		"are valid on the host system.");
	UIUtils.grabAllWidth(optionNote);
	UIUtils.indent(optionNote, 24);
	
	// The inherited shared-library controls are added after the sysroot group, in the same parent.
	super.createControlContents(parent);
    }
    
    public void activated(ILaunchConfigurationWorkingCopy workingCopy)
    {
	if (CSDebuggerUtils.usesSysroot(workingCopy))
	{
	    ((GridData) fSysrootGroup.getLayoutData()).exclude = false;
	    fSysrootGroup.setVisible(true);
	}
	else
	{
	    ((GridData) fSysrootGroup.getLayoutData()).exclude = true;
	    fSysrootGroup.setVisible(false);
	}
	
	fSysrootGroup.getParent().layout();
	
	setDefaultsFromProject(workingCopy);
    }
    

    private void setDefaultsFromProject(ILaunchConfiguration config)
    {
	// Runs once per block: after a project has been recorded, later calls do nothing.
	if (fProject != null)
	    return;
	
	IProject project = CSDebuggerUtils.getProject(config);
	if (project == null)
	    return;

	// Try to determine the target sysroot first. This is like looking at
	// the path on the host system of the sysroot, but it's according to
	// how the target sees it.
	String val = null;
	IOption[] options = CSDebuggerUtils.getToolChain(project).getOptions();
	for (IOption option : options)
	{
	    // Takes the first option whose id contains ".sysroot_on_target."; an option without a
	    // string value leaves val null.
	    if (option.getId().contains(".sysroot_on_target."))
	    {
		try
		{
		    val = option.getStringValue();
		}
		catch (Exception e)
		{
		    // no string value
		}
		break;
	    }
	}

	if (val != null && val.length() != 0)
	{
	    // Values are written only into working copies, but a plain configuration still marks the
	    // block changed.
	    if (config instanceof ILaunchConfigurationWorkingCopy)
		((ILaunchConfigurationWorkingCopy) config).setAttribute(
			SolibBlock.SYSROOT_ON_TARGET, val);
	    changed();
	}

	// Try to determine the sysroot location on the host file system.
	val = CSDebuggerUtils.determineSysrootLocation(config);
	if (val != null && val.length() != 0)
	{
	    if (config instanceof ILaunchConfigurationWorkingCopy)
		((ILaunchConfigurationWorkingCopy) config).setAttribute(
			SolibBlock.SYSROOT_ON_HOST, val);
	    changed();
	}

	// The project is recorded even when neither value is found, so the search is not repeated.
	fProject = project;
    }

    private void updateEnableness()
    {
	boolean enable = fTranslateButton.getSelection();
	fOnHost.setEnabled(enable);
	fOnTarget.setEnabled(enable);
	fResetButton.setEnabled(enable);
    }
    
    private IProject fProject = null;
    private Button fTranslateButton;
    private Button fDontTranslateButton;
    private Text fOnTarget;
    private Text fOnHost;
    private Button fResetButton;
    private Group fSysrootGroup;
}
