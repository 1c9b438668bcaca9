/*
 * Adds an "OCDRemote Options" tab to the cross-GDB debugger page of a launch configuration dialog.
 * On it the user picks the remote stub executable, processor, port, interface device, device
 * address and speed. createTabs builds the widgets, initializeFrom fills them from a
 * configuration, isValid checks them, and performApply writes them back under the same attribute
 * keys that setDefaults seeds. All fields share one modify listener that refreshes the dialog,
 * except while initializeFrom is loading values, which it marks with the initializing flag.
 */
package com.calvonex.target;

import com.calvonex.target.util.FileEntryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.IGDBServerMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class OcdremoteDebuggerPage extends CrossGDBDebuggerPage {
	/**
	 * Marginless one-column wrapper that becomes the tab's control; the two-column grid of labels
	 * and fields sits inside it.
	 */
	private Composite fReallyMainComposite;
	private Text fOcdremote;
	/**
	 * Fixed choice lists filled in the constructor and copied into the combos in this order, so
	 * index 0 of each list is the combo's initial selection.
	 */
	private String[] fCPUs;
	private Combo fCPU;
	private Text fPort;
	private String[] fDevices;
	private Combo fDevice;
	private Text fAddress;
	private Combo fSpeed;
	private String fTarget;
	/**
	 * True only while initializeFrom runs, so its programmatic setText and select calls are not
	 * treated as user edits.
	 */
	private boolean fIsInitializing = false;

	public OcdremoteDebuggerPage() throws CoreException {
		super();

		fCPUs = new String[] {
				"ARM7EJ-S", "ARM7TDMI", "ARM7TDMI-S", "ARM9E-S",
				"ARM9EJ-S", "ARM9TDMI", "ARM11", "ARM720T",
				"ARM920T", "ARM922T", "ARM926EJ-S", "ARM940T",
				"ARM946E-S", "LH7A40X", "LH7952X", "NET+15",
				"NET+20M", "NET+40", "NET+50", "NS7520",
				"NS9360", "NS9750", "NS9775", "NSARM9",
				"OMAP310", "OMAP710", "OMAP1510", "OMAP5910",
				"SharpARM7", "SharpARM9", "TI925T", "iMX21",
				"iMX27", "iMX31", "301x", "CN300x",
				"CN3020", "CN31xx", "CN36xx", "CN38xx",
				"CN502X", "CN52xx", "CN56xx", "CN58xx",
				"N3", "O1P", "O2P", "O9N",
				"O52", "O56", "O5020", "MCF528x",
				"MFC520x", "MFC521x", "MFC522x", "MFC523x",
				"MFC524x", "MFC525x", "MFC527x", "MFC540x",
				"MFC547x", "MFC548x", "CortexM3", "CortexM3_2wire",
				"dsp563xx", "Alchemy_AU1x00", "BCM7115", "MIPS32_4Kc",
				"MIPS32_4Ke", "Microchip_PIC32", "Vitesse_V3000", "MIPS64",
				"TX49", "AMCC440EP", "AMCC440GP", "AMCC440GX",
				"MPC55X", "MPC56X", "MPC603", "MPC740",
				"MPC745", "MPC750", "MPC755", "MPC8XX",
				"MPC5200B", "MPC5554", "MPC8240", "MPC8245",
				"MPC8247", "MPC8248", "MPC825X", "MPC826X",
				"MPC8270", "MPC8271", "MPC8272", "MPC8275",
				"MPC8280", "MPC83xx", "MPC85X0", "PPC403",
				"PPC405", "PPC603", "PPC740", "PPC750",
				"PPC750FX", "PPC750GX", "80200", "80219",
				"80321", "81341", "81342", "IOP303",
				"IOP315", "IOP321", "IOP331", "IOP332",
				"IOP333", "IXC1100", "IXP42x", "IXP46x",
				"IXP23XX", "IXP2400", "IXP2800", "IXP2850",
				"PXA210", "PXA25x", "PXA26x", "PXA27x",
				"PXA3xx", "XSCALE-5IR", "XSCALE-5IRSLAVE", "XSCALE-7IR",
				"XSCALE-CORE3" };

		fDevices = new String[] {
				"USB", "RAVEN", "WIGGLER", "MPDEMON_PARALLEL",
				"MPDEMON_SERIAL", "MPDEMON_ETHERNET" };
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		// If getTarget returns "x", the debugger name becomes "x-gdb".
		configuration.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME, getTarget() + "-gdb");
		configuration.setAttribute(ServerConfiguration.ATTR_AUTOLOAD, true);
		configuration.setAttribute(ServerConfiguration.ATTR_ROM_RANGE_OVERRIDE, false);
		// The ROM start-address and size lists stay in step, one entry each and both "0", with the
		// override off.
		List romStartAddresses = new ArrayList();
		romStartAddresses.add("0");
		configuration.setAttribute(ServerConfiguration.ATTR_ROM_START_ADDRESSES, romStartAddresses);
		List romSizes = new ArrayList();
		romSizes.add("0");
		configuration.setAttribute(ServerConfiguration.ATTR_ROM_SIZES, romSizes);
		// Defaults to TCP on port 10000 of the local host; 10000 passes the port check, and
		// address "0" passes for USB, the device combo's first entry.
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_REMOTE_TCP, true);
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_HOST, "localhost");
		configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, "10000");
		// Processor, device and speed get no default here, so the combos keep their first entries
		// unless a stored value matches.
		configuration.setAttribute(OcdremoteDebugger.ADDRESS, "0");
		configuration.setAttribute(OcdremoteDebugger.OCDREMOTE, "c:\\cygwin\\usr\\local\\bin\\ocdremote.exe");
	}

	private void createOcdremoteTab(TabFolder folder) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText("OCDRemote Options");

		fReallyMainComposite = UIUtils.createMarginlessComposite(1, folder);
		Composite composite = new Composite(fReallyMainComposite, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		item.setControl(fReallyMainComposite);

		ModifyListener modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				if (!isInitializing())
					updateLaunchConfigurationDialog();
			}

		};

		new Label(composite, SWT.NONE).setText("OCDRemote");
		// Only the text field of the file entry is kept; isValid and performApply read the path
		// from it.
		fOcdremote = FileEntryFactory.create(composite, "OCDRemote").text;
		fOcdremote.addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Processor");
		fCPU = new Combo(composite, SWT.READ_ONLY);
		for (int i = 0; i < fCPUs.length; i++)
			fCPU.add(fCPUs[i]);
		fCPU.select(0);
		fCPU.addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Port");
		fPort = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fPort.addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Device");
		fDevice = new Combo(composite, SWT.READ_ONLY);
		for (int i = 0; i < fDevices.length; i++)
			fDevice.add(fDevices[i]);
		fDevice.select(0);
		fDevice.addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Address");
		fAddress = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fAddress.addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Speed");
		fSpeed = new Combo(composite, SWT.READ_ONLY);
		// Speed choices are the strings "1" through "8", stored as text, with "1" selected at
		// first.
		for (int i = 1; i <= 8; i++)
			fSpeed.add(Integer.toString(i));
		fSpeed.select(0);
		fSpeed.addModifyListener(modifyListener);
	}

	/**
	 * The base tabs are created first, so this tab is appended after them.
	 */
	public void createTabs(TabFolder tabs) {
		super.createTabs(tabs);
		createOcdremoteTab(tabs);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with one error message: base
	 * checks, executable path, port, then device address. Values are read from the widgets, not
	 * from the configuration argument.
	 */
	public boolean isValid(ILaunchConfiguration configuration) {
		if (!super.isValid(configuration))
			return false;

		if (0 == fOcdremote.getText().length()) {
			setErrorMessage("The location of ocdremote.exe not set");
			return false;
		} else {
			File f = new File(fOcdremote.getText());
			if (!f.exists()) {
				setErrorMessage(fOcdremote.getText() + " not found");
				return false;
			} else if (!f.isFile()) {
				setErrorMessage(fOcdremote.getText() + " not a normal file");
				return false;
			}
		}

		try {
			// Example: "65536" parses but exceeds 65535 and fails the range check; "abc" or an
			// empty field throws and gives "Invalid port number".
			int val = Integer.parseInt(fPort.getText());
			if ((val < 0) || (65535 < val)) {
				setErrorMessage("Port number out of range [0, 65535]");
				return false;
			}
		} catch (NumberFormatException e) {
			setErrorMessage("Invalid port number");
			return false;
		}

		String deviceString = fDevice.getText();
		// An MPDEMON_ETHERNET device accepts any non-empty address text; every other device needs
		// an integer within a device-specific range.
		if (0 == deviceString.compareTo("MPDEMON_ETHERNET")) {
			if (0 == fAddress.getText().length()) {
				setErrorMessage("Address cannot be an empty string for an MPDEMON_ETHERNET device.");
				return false;
			}
		} else {
			// A device name not matched below keeps the range 0..0, so only "0" passes.
			int addressMin = 0;
			int addressMax = 0;
			String article = "a";
			int pass = 1;

			if ((0 == deviceString.compareTo("RAVEN"))
					|| (0 == deviceString.compareTo("WIGGLER"))
					|| (0 == deviceString.compareTo("MPDEMON_PARALLEL"))) {
				addressMin = 1;
				addressMax = 4;
			} else if (0 == deviceString.compareTo("MPDEMON_SERIAL")) {
				addressMin = 1;
				addressMax = 8;
			} else if (0 == deviceString.compareTo("USB")) {
				addressMin = 0;
				addressMax = 16;
			}

			// Chooses the article for the message, giving "for an MPDEMON_SERIAL device" but "for
			// a WIGGLER device".
			if ((0 == deviceString.compareTo("MPDEMON_PARALLEL"))
					|| (0 == deviceString.compareTo("MPDEMON_SERIAL")))
				article = "an";

			try {
				int val = Integer.parseInt(fAddress.getText());
				// Example: WIGGLER with address "5" gives 5 > 4, so pass becomes 0 and the message
				// reads "Address must be an integer between 1 and 4 for a WIGGLER device".
				if ((val < addressMin) || (addressMax < val))
					pass = 0;
			} catch (NumberFormatException e) {
				pass = 0;
			}

			if (0 == pass) {
				setErrorMessage("Address must be an integer between "
						+ addressMin + " and " + addressMax + " for " + article
						+ " " + deviceString + " device");
				return false;
			}

		}

		return true;
	}

	/**
	 * Combos store the selected item's text, so speed is saved as one of "1".."8" and device as
	 * its name.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		super.performApply(configuration);

		// If not, then this function was called before the UI elements were
		// created
		if (fPort != null)
			configuration.setAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, fPort.getText());
		if (fOcdremote != null)
			configuration.setAttribute(OcdremoteDebugger.OCDREMOTE, fOcdremote.getText());
		if (fCPU != null)
			configuration.setAttribute(OcdremoteDebugger.PROCESSOR, fCPU.getText());
		if (fDevice != null)
			configuration.setAttribute(OcdremoteDebugger.DEVICE, fDevice.getText());
		if (fAddress != null)
			configuration.setAttribute(OcdremoteDebugger.ADDRESS, fAddress.getText());
		if (fSpeed != null)
			configuration.setAttribute(OcdremoteDebugger.SPEED, fSpeed.getText());
	}

	/**
	 * A CoreException on one attribute is swallowed and leaves that field unchanged, so the
	 * remaining fields still load.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);

		String temp;

		// Raised before the first setText so the shared listener skips dialog updates, and lowered
		// only after the last field is set.
		setInitializing(true);

		if (fOcdremote != null) {
			try {
				temp = configuration.getAttribute(OcdremoteDebugger.OCDREMOTE, "");
				fOcdremote.setText(temp);
			} catch (CoreException e) {
			}
		}
		if (fCPU != null) {
			try {
				temp = configuration.getAttribute(OcdremoteDebugger.PROCESSOR, "");
				// A missing or unknown value gives indexOf -1, which select ignores, so the combo
				// keeps its current choice.
				fCPU.select(fCPU.indexOf(temp));
			} catch (CoreException e) {
			}
		}
		if (fPort != null) {
			try {
				temp = configuration.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, "");
				fPort.setText(temp);
			} catch (CoreException e) {
			}
		}

		if (fDevice != null) {
			try {
				temp = configuration.getAttribute(OcdremoteDebugger.DEVICE, "");
				fDevice.select(fDevice.indexOf(temp));
			} catch (CoreException e) {
			}
		}
		if (fAddress != null) {
			try {
				temp = configuration.getAttribute(OcdremoteDebugger.ADDRESS, "");
				fAddress.setText(temp);
			} catch (CoreException e) {
			}
		}
		if (fSpeed != null) {
			try {
				temp = configuration.getAttribute(OcdremoteDebugger.SPEED, "");
				fSpeed.select(fSpeed.indexOf(temp));
			} catch (CoreException e) {
			}
		}

		setInitializing(false);
	}

	/**
	 * Counts as initializing when either the base page or this page is loading values, so the
	 * listener stays quiet in both cases.
	 */
	protected boolean isInitializing() {
		if (super.isInitializing())
			return true;
		return fIsInitializing;
	}

	/**
	 * Changes only this page's flag; isInitializing still reads the base page's state separately.
	 */
	protected void setInitializing(boolean isInitializing) {
		fIsInitializing = isInitializing;
	}
}
