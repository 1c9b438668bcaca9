/*
 * Builds and manages a Memory Map tab for one read-only memory range: a checkbox that turns the
 * override on, start and size fields, and a label that shows the end. The owning page calls
 * createUI first, then initializeFrom, updateUI, isValid and performApply as its own lifecycle
 * runs. Each widget edit calls back into the page so that it revalidates. The configuration stores
 * start addresses and sizes as lists, but only the first entry is read and only one entry is
 * written. The fInitializing flag, shared with the listeners, stops text changes made by the code
 * from triggering page updates.
 */
package com.calvonex.target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.debug.ui.AbstractCDebuggerPage;
import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

class MemoryRangeTab {
	private AbstractCDebuggerPage fParent;

	/**
	 * True only inside initializeFrom, while the fields are being filled from the configuration.
	 */
	private boolean               fInitializing = false;

	// GUI elements
	private List	textElements_;

	private Text	startAddress_;
	private Text	size_;
	private Label	endAddress_;
	private Button	enabledButton_;
	
	/**
	 * Holds the message from the last failed isValid call, returned by errorMessage.
	 */
	private String  fErrorMessage;
	
	
	MemoryRangeTab(AbstractCDebuggerPage parent)
	{
		fParent        = parent;
		textElements_  = new ArrayList();
	}
	
	/**
	 * When the launch is first created, call this to set the defaults.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config)
	{
		List startAddresses = new ArrayList();
		startAddresses.add("0");
		// The defaults are one-element lists with start 0 and size 0. The override flag is not
		// written, so initializeFrom reads it back as false.
		config.setAttribute(ServerConfiguration.ATTR_ROM_START_ADDRESSES, startAddresses);
		
		List sizes = new ArrayList();
		sizes.add("0");
		config.setAttribute(ServerConfiguration.ATTR_ROM_SIZES, sizes);
	}

	/**
	 * Create the user interface for this tab.
	 */
	public void createUI(TabFolder tabFolder)
	{
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Memory Map");

		Composite tabControl = new Composite(tabFolder, SWT.NONE);
		tabControl.setLayout(new GridLayout(1, false));
		tabControl.setLayoutData(new GridData(GridData.FILL_BOTH));

		tabItem.setControl(tabControl);

		enabledButton_ = new Button(tabControl, SWT.CHECK);
		enabledButton_.setText("Explicitly specify read-only memory range");
		enabledButton_.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if (!fInitializing)
						fParent.publicUpdateLaunchConfigurationDialog();
				}
			}
		);
		
		Composite rangeComposite = new Composite(tabControl, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 12;
		rangeComposite.setLayout(layout);
		rangeComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(rangeComposite, SWT.NONE);
		label.setText("Start address");
		label = new Label(rangeComposite, SWT.NONE);
		label.setText("Size");
		label = new Label(rangeComposite, SWT.LEFT);
		label.setText("End");


		startAddress_ = UIUtils.createAddressEntry(rangeComposite);
		size_ = UIUtils.createAddressEntry(rangeComposite);

		// One listener serves both fields. SWT fires modify events for setText too, so the flag
		// check makes the listener ignore the edits made by initializeFrom.
		ModifyListener listener = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				if (!fInitializing)
					fParent.publicUpdateLaunchConfigurationDialog();
			}
		};

		startAddress_.addModifyListener(listener);
		size_.addModifyListener(listener);

		// Kept in a list so that updateUI can enable or disable both fields together, following
		// the checkbox.
		textElements_.add(startAddress_);
		textElements_.add(size_);


		endAddress_ = new Label(rangeComposite, SWT.LEFT);
		UIUtils.setFixedFont(endAddress_);
		endAddress_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Update the UI to reflect the current state of the configuration.
	 */
	public void updateUI()
	{
		boolean enabled = enabledButton_.getSelection();
		
		for (Iterator i = textElements_.iterator(); i.hasNext();)
		{
			Text text = (Text) i.next();
			
			text.setEnabled(enabled);
		}
		
		boolean computedEnd = false;
		String startString = startAddress_.getText();
		String sizeString = size_.getText();
		// The end is shown only when both fields are non-empty and getRangeEnd parses them.
		// Otherwise, including after a NumberFormatException, the label reads "(not set)".
		if (startString.length() != 0 && sizeString.length() != 0)
		{
			try
			{
				endAddress_.setText(ServerConfiguration.getRangeEnd(startAddress_.getText(), size_.getText()));
				computedEnd = true;
			}
			catch (NumberFormatException e)
			{
				// ok, will set default text below
			}
		}
		
		if (!computedEnd)
			endAddress_.setText("(not set)");
	}

	/** 
	 * Restore state from the launch configuration.
	 */
	public void initializeFrom(ILaunchConfiguration config)
	{
		fInitializing = true;
		
		boolean setText = false;
		try
		{	
			// A missing override attribute reads as false, so the next updateUI leaves the fields
			// disabled.
			enabledButton_.setSelection(
					config.getAttribute(ServerConfiguration.ATTR_ROM_RANGE_OVERRIDE, false));
	
			List ranges = ServerConfiguration.getRomRanges(config);
			
			// Just take the first range
			if (ranges != null && ranges.size() > 0)
			{
				List range = (List) ranges.get(0);
				
				// Assume range has the expected number of entries
				startAddress_.setText((String) range.get(0));
				size_.setText((String) range.get(1));
				
				// so that we remember if we got here
				setText = true;
			}
		}
		catch (CoreException e)
		{
			SGPPPlugin.log("Could not restore memory range tab", e);
		}

		// default only if we didn't read anything
		if (!setText)
		{
			startAddress_.setText("0");
			size_.setText("0");
		}
		
		fInitializing = false;
	}
	
	/**
	 * Apply the current values to the launch configuration.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config)
	{
		config.setAttribute(
			ServerConfiguration.ATTR_ROM_RANGE_OVERRIDE, enabledButton_.getSelection());
		
		List startAddresses = new ArrayList();
		List sizes = new ArrayList();
		
		// The text is saved as typed, even when the override is off, and this single range
		// replaces any others.
		startAddresses.add(startAddress_.getText());
		sizes.add(size_.getText());
		
		config.setAttribute(ServerConfiguration.ATTR_ROM_START_ADDRESSES, startAddresses);
		config.setAttribute(ServerConfiguration.ATTR_ROM_SIZES, sizes);
	}
	
	public boolean isValid()
	{
		// When the override is off the fields are not checked at all.
		if (!enabledButton_.getSelection())
			return(true);

		if (startAddress_.getText().length() == 0)
		{
			fErrorMessage = "Start address not set";
			return(false);
		}
			
		if (size_.getText().length() == 0)
		{
			fErrorMessage = "Size not set";
			return(false);
		}

		// The start is parsed by itself first, so a NumberFormatException from getRangeEnd below
		// can be reported as a bad size.
		try {
			ServerConfiguration.parseValue(startAddress_.getText());
		} catch (NumberFormatException e) {
			fErrorMessage = "Invalid start address";
			return(false);
		}
		
		try
		{
			ServerConfiguration.getRangeEnd(startAddress_.getText(), size_.getText());
		}
		catch (NumberFormatException e)
		{
			fErrorMessage = "Invalid size";
			return(false);
		}
		
		return(true);
	}
	
	public String errorMessage() { return(fErrorMessage); }
}
