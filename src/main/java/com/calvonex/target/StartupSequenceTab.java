/*
 * Builds a "Startup" tab inside the given tab folder and maps its widgets to three
 * launch-configuration attributes. There is an optional "download automatically" checkbox and two
 * multi-line fields for commands to run before and after connecting. The owner calls
 * setConfigureLoad and setLoadByDefault before createUI, because the checkbox is created only if
 * fConfigureLoad is set then. After that, initializeFrom fills the widgets and performApply writes
 * them back. User edits notify the parent page through publicUpdateLaunchConfigurationDialog, and
 * fInitializing silences those notifications while values are being loaded.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.ui.AbstractCDebuggerPage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

class StartupSequenceTab
{
    /**
     * The pre- and post-connect keys store the raw field text and the load key stores a boolean;
     * each key is prefixed with the MI plugin's unique identifier.
     */
    public static final String CSL_PRE_CONNECT_COMMANDS = MIPlugin.getUniqueIdentifier()+".PRE_CONNECT_COMMANDS";
    public static final String CSL_POST_CONNECT_COMMANDS = MIPlugin.getUniqueIdentifier()+".POST_CONNECT_COMMANDS";
    public static final String CSL_LOAD_AUTOMATICALLY = MIPlugin.getUniqueIdentifier()+".LOAD_AUTOMATICALLY";

    private AbstractCDebuggerPage fParent;
    
    private Button fLoadButton;
    private Text   preConnect;
    private Text   postConnect;
    
    /**
     * True only while initializeFrom sets widget values, so the listeners do not report those
     * programmatic changes to the parent as user edits.
     */
    private boolean fInitializing = false;
    /**
     * Read only in createUI, so changing it after the UI exists does not add or remove the
     * checkbox.
     */
    private boolean fConfigureLoad = true;
    /**
     * Used as the fallback in initializeFrom, as the stored value in setDefaults, and as the value
     * performApply writes when there is no checkbox.
     */
    private boolean fLoadByDefault = true;
    
    StartupSequenceTab(AbstractCDebuggerPage starter)
    {
        this.fParent = starter;
    }
    
    public void setConfigureLoad(boolean configure) {
        this.fConfigureLoad = configure;
    }
    
    public void setLoadByDefault(boolean load) {
        this.fLoadByDefault = load;
    }

    /**
     * Must run before initializeFrom and performApply, which use preConnect and postConnect
     * without null checks.
     */
    public void createUI(final TabFolder tabFolder)
    {        
        final TabItem item = new TabItem(tabFolder,SWT.NULL);
        item.setText("Startup");
        
        final Composite mainComposite = new Composite(tabFolder,SWT.NULL);
        mainComposite.setLayout(new GridLayout(1,false));
        mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        item.setControl(mainComposite);
        
        // One listener is shared by both command fields.
        final ModifyListener modifyListener  = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                if (!fInitializing) 
                {
                    fParent.publicUpdateLaunchConfigurationDialog();
                }
            }        
        };
        
        // autoload program...
        if ( fConfigureLoad ) {
            fLoadButton = new Button(mainComposite,SWT.CHECK);
            fLoadButton.setText("Automatically download program");
            fLoadButton.addSelectionListener( new SelectionListener() 
            {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Default selection is handled exactly like a normal selection.
                    widgetSelected(e);
                }
    
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if ( !fInitializing ) 
                    {
                        fParent.publicUpdateLaunchConfigurationDialog();
                    }
                }
            });
        }
        
        // Commands to execute before connected to device
        new Label(mainComposite,SWT.NULL).setText("Commands before connection:");
        preConnect = new Text(mainComposite,SWT.MULTI | SWT.BORDER );
        preConnect.addModifyListener( modifyListener );
        UIUtils.grabAllWidth(preConnect);
        
        // The GC measures the line height of the field's font and is disposed right away, since it
        // holds a native resource.
        final GC gc = new GC(preConnect);
        final FontMetrics fontMetrics = gc.getFontMetrics();
        final int yheight = fontMetrics.getHeight();
        gc.dispose();
        final int preferredTextWidth = 400;
        final int rowsToDisplay = 4;
        // computeTrim adds the border trim to a client area 400 wide and four lines tall; with a
        // 15-pixel line height the client height is 60, plus trim.
        final org.eclipse.swt.graphics.Rectangle extent = preConnect.computeTrim(0,0,preferredTextWidth,
                rowsToDisplay*yheight);
        final int preferredHeight = extent.height;
        // grabAllWidth already created this field's GridData, so getGridLayoutData returns that
        // same object.
        UIUtils.getGridLayoutData(preConnect).heightHint = preferredHeight;
        
        // Commands to execute after connected to device
        new Label(mainComposite,SWT.NULL).setText("Commands after connection:");
        postConnect = new Text(mainComposite,SWT.MULTI | SWT.BORDER );
        postConnect.addModifyListener( modifyListener );
        UIUtils.grabAllWidth(postConnect);
        // The post-connect field reuses the height computed from the pre-connect field, so both
        // show about four lines.
        UIUtils.getGridLayoutData(postConnect).heightHint = preferredHeight;
    }

    public void updateUI()
    {
    }

    public void initializeFrom(ILaunchConfiguration configuration)
    {
        fInitializing = true;
        if ( fLoadButton != null ) {
            boolean load;
            try {
                // If reading the attribute throws CoreException, the checkbox keeps its current
                // selection.
                load = configuration.getAttribute( CSL_LOAD_AUTOMATICALLY , fLoadByDefault );
                fLoadButton.setSelection(load);
            } 
            catch (CoreException e) 
            { }
        }
        preConnect.setText( CSDebuggerUtils.getAttribute(configuration,CSL_PRE_CONNECT_COMMANDS));  
        postConnect.setText( CSDebuggerUtils.getAttribute(configuration,CSL_POST_CONNECT_COMMANDS));
        fInitializing= false;
    }

    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        if ( fLoadButton != null ) {
            configuration.setAttribute( CSL_LOAD_AUTOMATICALLY , fLoadButton.getSelection() );
        } else {
            configuration.setAttribute( CSL_LOAD_AUTOMATICALLY , fLoadByDefault );            
        }
        // The text is stored verbatim, newlines included.
        configuration.setAttribute( CSL_PRE_CONNECT_COMMANDS , preConnect.getText());  
        configuration.setAttribute( CSL_POST_CONNECT_COMMANDS , postConnect.getText());  
    }

    /**
     * There is no validation, so this tab never blocks a launch and errorMessage has nothing to
     * report.
     */
    public boolean isValid()
    {
        return true;
    }

    public String errorMessage() {
        return null;
    }

    /**
     * Only the load flag gets a default; the command attributes are left untouched.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        configuration.setAttribute( CSL_LOAD_AUTOMATICALLY , fLoadByDefault );
    }
}
