/*
 * Uses the cross page, but its startup-sequence tab does not load the program by default, and its
 * shared-library block is a SolibBlock kept in a field.
 */
package com.calvonex.target;

import org.eclipse.cdt.debug.mi.internal.ui.SolibSearchPathBlock;
import org.eclipse.cdt.debug.mi.ui.IMILaunchConfigurationComponent;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public class GDBServerDebuggerPage extends CrossGDBServerDebuggerPage {
	private SolibBlock fSolibBlock;

	public GDBServerDebuggerPage() {
		// Do not load the program by default
		startupSequenceTab.setLoadByDefault(false);
	}

	public IMILaunchConfigurationComponent createSolibBlock
			(final Composite parent) {
		fSolibBlock = new SolibBlock(new SolibSearchPathBlock(), true, true);
		fSolibBlock.createControl(parent);
		return fSolibBlock;
	}

	/**
	 * Needs createSolibBlock to have run first, because fSolibBlock is set only there.
	 */
	public void activated(final ILaunchConfigurationWorkingCopy wc) {
		fSolibBlock.activated(wc);
	}
}
