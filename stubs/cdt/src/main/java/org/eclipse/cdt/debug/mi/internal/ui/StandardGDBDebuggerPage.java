/* Stand-in for CDT's StandardGDBDebuggerPage (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.internal.ui;

import java.util.Observable;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.ui.IMILaunchConfigurationComponent;
import org.eclipse.cdt.debug.ui.AbstractCDebuggerPage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/** The GDB debugger page: a tab folder with the Main tab (the gdb program) and the Shared Libraries tab. */
public class StandardGDBDebuggerPage extends AbstractCDebuggerPage {
	private Text fGDBCommandText;
	private IMILaunchConfigurationComponent fSolibBlock;
	private boolean fIsInitializing = false;

	public void createControl(Composite parent) {
		TabFolder folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(folder);
		createTabs(folder);
	}

	public void createTabs(TabFolder tabFolder) {
		createMainTab(tabFolder);
		createSolibTab(tabFolder);
	}

	protected void createMainTab(TabFolder tabFolder) {
		// Only the gdb program field; CDT's Main tab also holds the GDB command file and the MI
		// protocol choice.
		fGDBCommandText = createText(createTab(tabFolder, "Main", 2), "GDB debugger:"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void createSolibTab(TabFolder tabFolder) {
		fSolibBlock = createSolibBlock(createTab(tabFolder, "Shared Libraries", 1)); //$NON-NLS-1$
		if (fSolibBlock instanceof Observable)
			((Observable) fSolibBlock).addObserver((o, arg) -> updateLaunchConfigurationDialog());
	}

	/** A tab of the folder: its composite, in a grid of the given columns. */
	protected Composite createTab(TabFolder tabFolder, String name, int columns) {
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(name);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		item.setControl(composite);
		return composite;
	}

	/** A labelled text field whose edits update the dialog. */
	protected Text createText(Composite composite, String label) {
		new Label(composite, SWT.NONE).setText(label);
		Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(e -> changed());
		return text;
	}

	/** An edit by the user (not by initializeFrom) updates the dialog. */
	protected void changed() {
		if (!isInitializing())
			updateLaunchConfigurationDialog();
	}

	public IMILaunchConfigurationComponent createSolibBlock(Composite parent) {
		IMILaunchConfigurationComponent block = new GDBSolibBlock(new SolibSearchPathBlock(), true, true);
		block.createControl(parent);
		return block;
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME,
				IMILaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT);
		if (fSolibBlock != null)
			fSolibBlock.setDefaults(configuration);
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		setInitializing(true);
		if (fGDBCommandText != null) {
			try {
				fGDBCommandText.setText(configuration.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME,
						IMILaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT));
			} catch (CoreException e) {
			}
		}
		if (fSolibBlock != null)
			fSolibBlock.initializeFrom(configuration);
		setInitializing(false);
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (fGDBCommandText != null)
			configuration.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME, fGDBCommandText.getText().trim());
		if (fSolibBlock != null)
			fSolibBlock.performApply(configuration);
	}

	/** Clears the page's messages; the plug-in's pages set an error after this only when one is found. */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Always true here, even with an empty gdb program field, which CDT's page reports as an
		// error.
		setErrorMessage(null);
		setMessage(null);
		return true;
	}

	public String getName() {
		return "Debugger Options"; //$NON-NLS-1$
	}

	/** True while initializeFrom fills the widgets. */
	protected boolean isInitializing() {
		return fIsInitializing;
	}

	protected void setInitializing(boolean isInitializing) {
		fIsInitializing = isInitializing;
	}
}
