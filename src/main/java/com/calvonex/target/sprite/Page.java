/*
 * Builds the debugger launch tab that edits a Configuration model through a device combo, a config
 * combo with a file browser, a board-match link, generated per-option controls and a warning area.
 * Each listener that is not blocked writes the user's edit into fConfiguration and calls
 * updateLaunchConfigurationDialog, which runs the superclass update and then updateUI. updateUI
 * reads the model back into the widgets while fSignalsBlocked is set, so events raised by its own
 * writes change nothing. createTabs must run first, because it builds the model and the widgets.
 * initializeFrom restores the model, performApply and setDefaults store it, and isValid reports
 * its error.
 */
package com.calvonex.target.sprite;

import com.calvonex.target.CSDebuggerUtils;
import com.calvonex.target.CrossGDBDebuggerPage;
import com.calvonex.target.SGPPPlugin;
import com.calvonex.target.UIUtils;
import com.calvonex.target.sprite.Option.Type;
import com.calvonex.target.util.FileEntryFactory;
import com.calvonex.target.util.FileEntryFactory.FileEntry;
import com.calvonex.target.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class Page extends CrossGDBDebuggerPage {

    /**
     * Its text is set in updateUI_2_configuration, and clicking its Reset anchor selects the
     * project's recommended board.
     */
    private Link fBoardWarning;

    /**
     * Null until initializeFrom, setDefaults or activated reads it from a launch configuration,
     * and a new value replaces the old one on each call; the board warning and the default board
     * choice both read it.
     */
    private IProject fProject = null;

    /**
     * The licence check runs after the superclass is built, and any CoreException it throws ends
     * construction.
     */
    public Page() throws CoreException {
        super();
        SGPPPlugin.getDefault().checkLicense();
    }

    /**
     * The single model that every listener writes to and updateUI reads from. createTabs creates
     * it and initializeFrom replaces it when a restore fails, so it is null until createTabs runs.
     */
    protected Configuration fConfiguration;

    private Combo fDeviceCombo;
    private Combo fConfigCombo;
    private Button fConfigBrowse;

    /**
     * Lays out an outer one-column composite that holds the two-column fMainComposite (left cell a
     * label, right cell a control) with the warning composite below it. Option controls made later
     * by updateUI_3_1_createOptionControls are appended to fMainComposite, so they appear after
     * the separator.
     */
    protected void createSpriteOptionsTab(TabFolder tabFolder)
    {
        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(optionsTabTitle());
        fReallyMainComposite = UIUtils.createMarginlessComposite(1, tabFolder);
        fMainComposite = new Composite(fReallyMainComposite, SWT.NONE);
        fMainComposite.setLayout(new GridLayout(2, false));
        fMainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        tabItem.setControl(fReallyMainComposite);

        /* Device combo and label */
        Label label = new Label(fMainComposite, SWT.LEFT);
        label.setText("Device");
        fDeviceCombo = makeCombo(fMainComposite);
        fDeviceCombo.addModifyListener(new ModifyListener(){
            @Override
            public void modifyText(ModifyEvent e) {
                // updateUI sets combo text and selection while blocked, which raises modify
                // events; without this return each refresh would push the values back into the
                // model and loop back through updateLaunchConfigurationDialog.
                if (fSignalsBlocked)
                    return;
                // The model is changed on a later turn of the event loop, so the index and text
                // are read when the runnable runs, not when the event fired.
                getShell().getDisplay().asyncExec(new Runnable(){
                    @Override public void run() {
                        // getSelectionIndex is -1 when the typed text matches no item, so the text
                        // is passed as well and the model can keep a free-form device name.
                        fConfiguration.selectDevice(fDeviceCombo.getSelectionIndex(), fDeviceCombo.getText());
                        updateLaunchConfigurationDialog();
                    }});
            }});
        
        /* Config combo and label */
        label = new Label(fMainComposite, SWT.LEFT);
        label.setText("Config");
        {
            // A two-column composite that fits the combo and the Browse button into the grid's
            // single right-hand cell.
            Composite composite = UIUtils.createMarginlessComposite(2, fMainComposite);
            fConfigCombo = makeCombo(composite);
            fConfigCombo.addModifyListener(new ModifyListener(){
                @Override
                public void modifyText(ModifyEvent e) {
                    if (fSignalsBlocked)
                        return;
                    getShell().getDisplay().asyncExec(new Runnable(){
                        @Override public void run() {
                            fConfiguration.selectConfiguration(fConfigCombo.getSelectionIndex(), fConfigCombo.getText());
                            updateLaunchConfigurationDialog();
                        }});
                }});
            fConfigBrowse = new Button(composite, SWT.PUSH);
            fConfigBrowse.setText("Browse");
            fConfigBrowse.addSelectionListener(new SelectionAdapter(){
                @Override
                public void widgetSelected(SelectionEvent e) {
                    handleGDBButtonSelected();
                    updateLaunchConfigurationDialog();
                }
                private void handleGDBButtonSelected() {
                    FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
                    dialog.setText("Select Configuration File");
                    // The combo text gives the start directory: "/boards/x.cfg" cuts at its last
                    // separator to "/boards", while text with no separator leaves the dialog's
                    // default directory.
                    String dir = fConfigCombo.getText().trim();
                    int pathpos = dir.lastIndexOf(File.separator);
                    if (pathpos != -1) {
                        dialog.setFilterPath(dir.substring(0, pathpos));
                    }
                    String f = dialog.open();
                    // Cancel returns null and leaves the model unchanged, but widgetSelected still
                    // calls updateLaunchConfigurationDialog afterwards.
                    if (f == null) {
                        return;
                    }
                    // Passed with index -1, the same index the config combo reports for text that
                    // matches no predefined item.
                    fConfiguration.selectConfiguration(-1, f);
                }});
        }
        
        // Fills the left column so the link lines up under the combos.
        new Label(fMainComposite, SWT.NONE); // blank grid cell
        fBoardWarning = new Link(fMainComposite, SWT.NONE); // board match/mismatch warning
        fBoardWarning.addSelectionListener(new SelectionListener(){
            @Override
            public void widgetDefaultSelected(SelectionEvent e) { widgetSelected(e); }
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A Reset anchor is only shown when updateUI_2_configuration found a non-null
                // recommended board among the predefined configurations. The loop selects the
                // first equal entry by its index.
                String recommended = CSDebuggerUtils.recommendedBoard(getProject());
                List<String> configs = fConfiguration.predefinedConfigurations();
                for (int i = 0; i < configs.size(); i++) {
                    if (recommended.equals(configs.get(i))) {
                        // A null name with an index, the same form setDefaultBoardConfiguration
                        // uses.
                        fConfiguration.selectConfiguration(i, null);
                        updateLaunchConfigurationDialog();
                        break;
                    }
                }
            }});
            
        // The separator spans both grid columns.
        UIUtils.getGridLayoutData(UIUtils.addHorizontalSeparatorToGrid(fMainComposite)).horizontalSpan = 2;

        /* Warning label */
        fWarningComposite = new Composite(fReallyMainComposite, SWT.NONE);
        {
            fWarningComposite.setLayout(new GridLayout(1, false));
            fWarning = new Label(fWarningComposite, SWT.LEFT);
            // Placeholder text; updateUI replaces it before it makes the composite visible.
            fWarning.setText("We have a really big problem");
        }
        // Stays hidden until updateUI finds a non-empty warning.
        fWarningComposite.setVisible(false);
    }

    /**
     * Protected so that a subclass can give the tab a different title.
     */
    protected String optionsTabTitle() {
        return "Sprite Settings";
    }

    /**
     * Updates UI from fConfiguration
     */
    public void updateUI()
    {
        // Listeners ignore events while this is set; the finally block clears it even when a step
        // throws.
        fSignalsBlocked = true;
        try {
            // Order matters: step 3 fills fOptionToControl, and step 4 looks up controls in it, so
            // the values can only be written after the controls are rebuilt.
            updateUI_1_device();
            updateUI_2_configuration();
            updateUI_3_optionControls();
            updateUI_4_optionValues(fConfiguration.options());
            String warning = fConfiguration.warning();
            // A null or empty warning hides the whole warning area.
            if (warning != null && warning.length() != 0) {
                fWarning.setText("Warning: "+warning);
                fWarningComposite.setVisible(true);
            }
            else {
                fWarningComposite.setVisible(false);
            }
            // Both composites are laid out again so that created or disposed option controls and
            // the changed warning visibility take effect.
            fReallyMainComposite.layout(true);
            fMainComposite.layout(true);
        }
        catch (Exception e) {
            // Any exception, such as a non-numeric INTEGER value or an unknown type in step 4, is
            // logged as a warning and not thrown, which can leave the widgets partly updated.
            InternalPlatform.getDefault().log(new Status(IStatus.WARNING, "com.calvonex.arm_none_eabi.cdt.debug.mi.ui", IStatus.WARNING, "Failed to update UI", e));
        }
        finally {
            fSignalsBlocked = false;
        }
    }

    /**
     * The combo is only refilled when its item count or any item text differs from the device
     * descriptions; for example, 3 items against 4 devices causes a rebuild.
     */
    private void updateUI_1_device() {
        boolean deviceComboRemake = false;
        if (fDeviceCombo.getItemCount() != fConfiguration.predefinedDevices().size()) 
            deviceComboRemake = true; 
        else {
            for (int i = 0; i < fDeviceCombo.getItemCount(); i++)
                if (!fDeviceCombo.getItem(i).equals(fConfiguration.predefinedDevices().get(i).description))
                    deviceComboRemake = true; 
        }
        if (deviceComboRemake) {
            // Clears every item before the combo is refilled from the model's device list.
            fDeviceCombo.remove(0, fDeviceCombo.getItemCount()-1);
            for (Device device : fConfiguration.predefinedDevices())
                fDeviceCombo.add(device.description);
        }

        int selectedDeviceIndex = fConfiguration.selectedDeviceIndex();
        // Only a known index that differs from the current selection is selected.
        if (selectedDeviceIndex != -1 && selectedDeviceIndex != fDeviceCombo.getSelectionIndex())
            fDeviceCombo.select(selectedDeviceIndex);
        String selectedDevice = fConfiguration.selectedDevice();
        if (selectedDevice == null) selectedDevice = "";
        // Text is set last and only when it differs, so a device name that matches no item still
        // shows; a null name shows as empty.
        if (!selectedDevice.equals(fDeviceCombo.getText()))
            fDeviceCombo.setText(selectedDevice);
    }

    private void updateUI_2_configuration() {
        // Unlike the device combo, the config list is rebuilt on every refresh.
        fConfigCombo.remove(0, fConfigCombo.getItemCount()-1);
        for (String config : fConfiguration.predefinedConfigurations()) {
            fConfigCombo.add(config);
        }
        int selectedConfigurationIndex = fConfiguration.selectedConfigurationIndex();
        if (selectedConfigurationIndex != -1)
            fConfigCombo.select(selectedConfigurationIndex);
        // A name with no index, such as a file picked by Browse, still appears as combo text.
        String selectedConfig = fConfiguration.selectedConfigurationName();
        if (selectedConfig == null) selectedConfig = "";
        if (!selectedConfig.equals(fConfigCombo.getText()))
            fConfigCombo.setText(selectedConfig);

        // Board match/mismatch warning
        fBoardWarning.setText("");
        // The link stays empty when there is no recommended board or it is not among the
        // predefined configurations.
        String recommended = CSDebuggerUtils.recommendedBoard(getProject());
        if (recommended != null && fConfiguration.predefinedConfigurations().contains(recommended))
            if (selectedConfigurationIndex != -1) {
                if (recommended.equals(fConfiguration.selectedConfigurationName()))
                    fBoardWarning.setText("(Matches project settings)");
                else
                    fBoardWarning.setText("(Does not match project settings. <a>Reset</a>)");
            }
            else if (selectedConfig.length() != 0)
                fBoardWarning.setText("(Custom. <a>Reset</a>)");
    }

    /**
     * Controls are rebuilt only when the model's option list differs from the one last shown under
     * List.equals; otherwise the existing controls stay and step 4 just refreshes their values.
     */
    private void updateUI_3_optionControls() {
        List<Option> newlist = fConfiguration.options();
        if (!shownOptions.equals(newlist)) {
            // destroy option controls
            for (Control control : fOptionControls)
                control.dispose();
            updateUI_3_1_createOptionControls(newlist);
            shownOptions = newlist;
        }
    }

    /**
     * Each shown option adds a row to the two-column grid. The left cell holds a label or a
     * checkbox composite and the right cell holds the value control. fOptionControls collects
     * everything for later disposal, fOptionToControl maps each option to its value control, and
     * fOptionToCheckbox maps optional options to their enable checkbox.
     */
    protected void updateUI_3_1_createOptionControls(List<Option> newlist) {
        fOptionControls.clear();
        fOptionToControl.clear();
        fOptionToCheckbox.clear();
        for (final Option opt : newlist)
        {
            Control control = null;
            Label label;
            // An optional boolean gets no controls and no map entry; step 4 skips it as well.
            if (opt.optional && opt.getType() == Type.BOOLEAN) {
                // optional boolean options are not shown
                Logger.log("debugger option " + opt.name + " is optional and boolean");
                continue;
            }
            // For an optional option the left cell is an enable checkbox with the label. It
            // toggles the enabled flag in the model, and the right cell is still chosen by type
            // below.
            if (opt.optional) {
                Composite checkbox = UIUtils.createMarginlessComposite(2, fMainComposite);
                Button button = new Button(checkbox, SWT.CHECK);
                fOptionControls.add(button);
                fOptionControls.add(checkbox);
                fOptionToCheckbox.put(opt, button);
                button.addSelectionListener(new SelectionListener(){
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) { widgetSelected(e); }
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (fSignalsBlocked) return;
                        Button caller = (Button) e.widget;
                        fConfiguration.setOptionEnabled(opt, caller.getSelection());
                        updateLaunchConfigurationDialog();
                }});
                label = new Label(checkbox, SWT.LEFT);
            }
            else if (opt.getType() == Type.BOOLEAN) {
                Composite checkbox = UIUtils.createMarginlessComposite(2, fMainComposite);
                Button button = new Button(checkbox, SWT.CHECK);
                fOptionControls.add(checkbox);
                button.addSelectionListener(new SelectionListener(){
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) { widgetSelected(e); }
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (fSignalsBlocked) return;
                        Button caller = (Button) e.widget;
                        fConfiguration.setOptionValue(opt, caller.getSelection() ? "true" : "false");
                        updateLaunchConfigurationDialog();
                }});
                control = button;
                label = new Label(checkbox, SWT.LEFT);
            }
            else {
                // For other required options the left cell is a plain label.
                label = new Label(fMainComposite, SWT.LEFT);
            }
            label.setText(opt.displayName);
            fOptionControls.add(label);
            if (opt.getType() == Type.INTEGER) {
                final Spinner spinner = new Spinner(fMainComposite, SWT.BORDER | SWT.LEFT);
                // The spinner is bounded by the option's min and max.
                // The maximum goes first: a minimum above the current maximum would be ignored.
                spinner.setMaximum(opt.max);
                spinner.setMinimum(opt.min);
                control = spinner;
                spinner.addModifyListener(new ModifyListener(){
                    @Override
                    public void modifyText(ModifyEvent e) {
                        if (fSignalsBlocked) return;
                        // Stored as a decimal string, for example 42 becomes "42", which
                        // updateUI_4_optionValues parses back.
                        int v = spinner.getSelection();
                        fConfiguration.setOptionValue(opt, String.valueOf(v));
                        updateLaunchConfigurationDialog();
                }});
            }
            else if (opt.getType() == Type.STRING) {
                final Text text = new Text(fMainComposite, SWT.BORDER | SWT.LEFT);
                control = text;
                text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                text.addModifyListener(new ModifyListener(){
                    @Override
                    public void modifyText(ModifyEvent e) {
                        if (fSignalsBlocked) return;
                        fConfiguration.setOptionValue(opt, text.getText());
                        updateLaunchConfigurationDialog();
                }});
            }
            else if (opt.getType() == Type.FILE) {
                // Only the entry's text widget is the value control; its container is also listed
                // so that it is disposed with the rest.
                final FileEntry fe = FileEntryFactory.create(fMainComposite, "Select a file");
                control = fe.text;
                fe.text.addModifyListener(new ModifyListener(){
                    @Override
                    public void modifyText(ModifyEvent e) {
                        if (fSignalsBlocked) return;
                        fConfiguration.setOptionValue(opt, fe.text.getText());
                        updateLaunchConfigurationDialog();
                }});
                fOptionControls.add(fe.container);
            }
            else if (opt.getType() == Type.BOOLEAN) {
                // filler grid cell to align INTEGER and STRING option control 
                Label filler = new Label(fMainComposite, SWT.LEFT);
                fOptionControls.add(filler);
            }
            else {
                // An unknown type is only logged, so control stays null and is still added to the
                // list and the map below.
                Status status = new Status(IStatus.ERROR, "com.calvonex.arm_none_eabi.cdt.debug.mi.core",
                    IStatus.ERROR, "Invalid type for option " + opt.name, null);
                InternalPlatform.getDefault().log(status);
            }
            // Each option that reaches this point, optional or not, gets a map entry that step 4
            // relies on.
            fOptionControls.add(control);
            fOptionToControl.put(opt, control);
        }        
    }

    /**
     * Writes the model's values into the controls from step 3, setting text or selection only
     * where it differs.
     */
    protected void updateUI_4_optionValues(List<Option> newlist) throws Exception {
        for (Option opt : newlist) {
            if (opt.optional && opt.getType() == Type.BOOLEAN)
                continue; // not shown, see updateUI_3_1_createOptionControls
            Property property = fConfiguration.optionValue(opt);
            Control control = fOptionToControl.get(opt);
            switch (opt.getType()) {
            case STRING:
                if (!((Text) control).getText().equals(property.value))
                    ((Text) control).setText(property.value);
            break;
            case FILE:
                if (!((Text) control).getText().equals(property.value))
                    ((Text) control).setText(property.value);
            break;
            case INTEGER:
                // A value that is not a valid integer throws NumberFormatException here, which
                // ends the refresh and is logged in updateUI.
                int intvalue = Integer.parseInt(property.value);
                if (((Spinner) control).getSelection() != intvalue)
                    ((Spinner) control).setSelection(intvalue);
            break;
            case BOOLEAN:
                ((Button) control).setSelection(property.value.equals("true"));
                break;
            default:
                // Caught and logged as a warning by updateUI.
                throw new Exception("Unknown option type");
            }
            // A disabled optional option greys out its value control, and its checkbox mirrors the
            // same flag.
            if (opt.optional) {
                control.setEnabled(property.enabled);
                fOptionToCheckbox.get(opt).setSelection(property.enabled);
            }
        }
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        super.initializeFrom(configuration);
        // Read before the restore so the board warning in the updateUI call below uses this
        // configuration's project.
        fProject = CSDebuggerUtils.getProject(configuration);
        try{
            fConfiguration.restore(configuration);
        }
        catch (Exception e)
        {
            // A restore failure is logged, and the page starts from a fresh configuration rather
            // than the previous one's settings.
            InternalPlatform.getDefault().log(new Status(IStatus.WARNING, "com.calvonex.arm_none_eabi.cdt.debug.mi.ui", IStatus.WARNING, "Cannot restore debugger settings", e));
            fConfiguration = createConfiguration();
        }
        // Runs whether the restore worked or not, so the widgets show the model in use.
        updateUI();
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        // Superclass attributes are written first; a failure to store the model is only logged, so
        // the apply still completes.
        super.performApply(config);
        try {
            fConfiguration.storeTo(config);
        } catch (Exception e) {
            Logger.log("Cannot store debugger settings", e);
        }
    }

    /**
     * The combo takes up spare horizontal space and fills its grid cell.
     */
    private Combo makeCombo(Composite f) {
        Combo combo = new Combo(f, SWT.NONE);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        combo.setLayoutData(gridData);
        return combo;
    }

    @Override
    public void createTabs(TabFolder tabFolder) {
        // Order matters: the model is created before the tab is built, and updateUI needs both the
        // model and the widgets.
        super.createTabs(tabFolder);
        fConfiguration = createConfiguration();
        createSpriteOptionsTab(tabFolder);
        updateUI();
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // fProject is set before setDefaultBoardConfiguration because it reads the recommended
        // board from it.
        super.setDefaults(config);
        fProject = CSDebuggerUtils.getProject(config);
        setDefaultBoardConfiguration();
        try {
            fConfiguration.storeTo(config);
        } catch (Exception e) {
            Logger.log("Cannot store default configuration", e);
        }
    }

    private Configuration createConfiguration() {
        // The name is the target with "-sprite" appended; a target "t" gives "t-sprite".
        return new Configuration(getTarget()+"-sprite");
    }

    @Override
    public void updateLaunchConfigurationDialog() {
        super.updateLaunchConfigurationDialog();
        updateUI();
    }

    /**
     * Selects the recommended board only when the model has neither a selected index nor a name,
     * so a choice already made is kept. With predefined ["A","B"] and recommended "B" this calls
     * selectConfiguration(1, null); a recommended board not in the list changes nothing.
     */
    public void setDefaultBoardConfiguration() {
        String recommended = CSDebuggerUtils.recommendedBoard(fProject);
        if (recommended != null &&
            fConfiguration.selectedConfigurationIndex() == -1 &&
            fConfiguration.selectedConfigurationName() == null)
        {
            int index = fConfiguration.predefinedConfigurations().indexOf(recommended);
            if (index != -1)
                fConfiguration.selectConfiguration(index, null);
        }
    }

    @Override
    public boolean isValid(ILaunchConfiguration config) {
        // The superclass checks run first; a non-empty model error then becomes the dialog's error
        // message.
        if (!super.isValid(config))
            return false;
        String error = fConfiguration.error();
        if (error != null && error.length() > 0) {
            setErrorMessage(error);
            return false;
        }
        return true;
    }

    public void activated(ILaunchConfigurationWorkingCopy config) {
        // Re-reads the project and may apply the default board each time, then refreshes the
        // dialog and this page.
        fProject = CSDebuggerUtils.getProject(config);
        setDefaultBoardConfiguration();
        updateLaunchConfigurationDialog();
    }

    private IProject getProject() {
        return fProject;
    }

    // for updateUI
    private List<Option> shownOptions = new ArrayList<Option>();
    /**
     * Every widget created for options, so that step 3 can dispose all of them before it builds
     * new ones.
     */
    protected List<Control> fOptionControls = new ArrayList<Control>();
    /**
     * Outer composite that is the tab's control; it holds fMainComposite and the warning area.
     */
    private Composite fReallyMainComposite;
    /**
     * The two-column grid that holds the fixed rows and the option rows.
     */
    protected Composite fMainComposite;
    private Label fWarning;
    private Composite fWarningComposite;
    /**
     * Maps each shown option to the control that step 4 fills with the option's value.
     */
    private Map<Option, Control> fOptionToControl = new HashMap<Option, Control>();
    /**
     * Only optional options have an entry; it is the checkbox for the enabled flag.
     */
    private Map<Option, Button> fOptionToCheckbox = new HashMap<Option, Button>();
    /**
     * Set only during updateUI; while it is true every listener returns without touching the
     * model.
     */
    private boolean fSignalsBlocked = false;
}
