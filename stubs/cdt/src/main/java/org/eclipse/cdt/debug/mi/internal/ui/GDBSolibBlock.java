/* Stand-in for CDT's GDBSolibBlock (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.internal.ui;

import java.util.Observable;

import org.eclipse.cdt.debug.mi.ui.IMILaunchConfigurationComponent;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The shared-libraries part of a GDB page: holds the search path block; observers hear of every
 * change. The stand-in shows no option buttons, so the two option defaults are not kept.
 */
public class GDBSolibBlock extends Observable implements IMILaunchConfigurationComponent {
	private final IMILaunchConfigurationComponent fSolibSearchPathBlock;
	private Composite fControl;

	public GDBSolibBlock(IMILaunchConfigurationComponent solibSearchPathBlock, boolean autoSolib, boolean stopOnSolibEvents) {
		fSolibSearchPathBlock = solibSearchPathBlock;
	}

	public void createControl(Composite parent) {
		fControl = new Composite(parent, SWT.NONE);
		fControl.setLayout(new GridLayout(1, false));
		fControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		createControlContents(fControl);
	}

	public Composite getControl() {
		return fControl;
	}

	protected void createControlContents(Composite parent) {
		if (fSolibSearchPathBlock != null)
			fSolibSearchPathBlock.createControl(parent);
	}

	/** Enables the option buttons to match each other; the stand-in has none. */
	protected void updateButtons() {
	}

	/** Tells the observers that the block's settings changed. */
	protected void changed() {
		setChanged();
		notifyObservers();
	}

	/**
	 * The auto-load and stop-on-events attributes are never read or written here, unlike CDT's
	 * block.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		if (fSolibSearchPathBlock != null)
			fSolibSearchPathBlock.initializeFrom(configuration);
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		if (fSolibSearchPathBlock != null)
			fSolibSearchPathBlock.setDefaults(configuration);
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (fSolibSearchPathBlock != null)
			fSolibSearchPathBlock.performApply(configuration);
	}
}
