/*
 * Opens each registered debugger page, by its id under ID, on a new launch configuration in a
 * fresh SWT Shell, then checks the page's error message and the attributes performApply writes.
 * apply is the shared path: new configuration, DebugExample.openPage with initial attributes,
 * compare the message, apply, dispose the shell. attributes turns alternating key/value arguments
 * into the map those calls take, and DebugSessionsTest uses it too. group finds a titled Group in
 * the widget tree so the sysroot test can check which text fields are enabled.
 */
package com.calvonex.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.mi.core.IGDBServerMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.ui.AbstractCDebuggerPage;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.calvonex.examples.DebugExample;

/** The debugger pages, created from the registry and opened on a launch configuration. */
public class DebuggerPagesTest extends BehindLicense
{
    /**
     * A debugger class name appended to this gives the registered extension id.
     */
    static final String ID = "com.calvonex.arm_none_eabi.cdt.debug.mi.core.";

    /** Opens the page for the debugger with the attributes; returns the working copy after performApply. */
    static ILaunchConfigurationWorkingCopy apply(String debugger, Map<String, Object> attributes, String message)
        throws Exception
    {
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID + debugger);
        Shell shell = new Shell(Display.getDefault());
        AbstractCDebuggerPage page = DebugExample.openPage(ID + debugger, wc, attributes, shell);
        // A null message expected means the page must report no error for these attributes.
        assertEquals(message, page.getErrorMessage());
        // Applied after the check, so the returned copy holds what the page wrote even when it
        // shows an error.
        page.performApply(wc);
        // Disposed each time, so repeated calls do not leave shells open on the default Display.
        shell.dispose();
        return wc;
    }

    /**
     * Arguments alternate String key and value; an odd count throws on the last key, and a
     * repeated key keeps the later value.
     */
    static Map<String, Object> attributes(Object... pairs)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void defaultsThenApplyWriteEachPagesAttributes() throws Exception
    {
        // No attributes, so every field shows the page's default.
        Map<String, Object> none = Collections.emptyMap();
        for (String debugger : new String[] { "SimulatorDebugger", "QemuDebugger", "EmbeddedDebugger",
            "ServerDebugger", "OcdremoteDebugger" })
        {
            // The default ocdremote location does not exist on this machine, so only that page
            // opens with an error.
            ILaunchConfigurationWorkingCopy wc = apply(debugger, none, debugger.equals("OcdremoteDebugger")
                ? "c:\\cygwin\\usr\\local\\bin\\ocdremote.exe not found" : null);
            assertEquals("arm-none-eabi-gdb", wc.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME, ""));
            // Automatic loading defaults to on for every page except the server debugger.
            assertEquals(!debugger.equals("ServerDebugger"),
                wc.getAttribute(StartupSequenceTab.CSL_LOAD_AUTOMATICALLY, false));
            // Each page defaults to one ROM range, start "0" and size "0", with the override off.
            assertEquals(Arrays.asList("0"),
                wc.getAttribute(ServerConfiguration.ATTR_ROM_START_ADDRESSES, (List<String>) null));
            assertEquals(Arrays.asList("0"), wc.getAttribute(ServerConfiguration.ATTR_ROM_SIZES, (List<String>) null));
            assertFalse(wc.getAttribute(ServerConfiguration.ATTR_ROM_RANGE_OVERRIDE, true));
            if (debugger.equals("QemuDebugger"))
                assertEquals("any", wc.getAttribute(QemuDebugger.QEMU_PROCESSOR_NAME, ""));
            if (debugger.equals("ServerDebugger"))
                assertEquals("/", wc.getAttribute(SolibBlock.SYSROOT_ON_TARGET, ""));
            if (debugger.equals("OcdremoteDebugger"))
            {
                assertEquals("10000", wc.getAttribute(IGDBServerMILaunchConfigurationConstants.ATTR_PORT, ""));
                // Default processor, device, address and speed, joined with spaces for a single
                // comparison.
                assertEquals("ARM7EJ-S USB 0 1", wc.getAttribute(OcdremoteDebugger.PROCESSOR, "") + " "
                    + wc.getAttribute(OcdremoteDebugger.DEVICE, "") + " " + wc.getAttribute(OcdremoteDebugger.ADDRESS, "")
                    + " " + wc.getAttribute(OcdremoteDebugger.SPEED, ""));
            }
        }
    }

    @Test
    public void memoryMapMessages() throws Exception
    {
        // Each row holds a start, a size and the expected message; only one field is wrong in each
        // row, and the last row is valid.
        String[][] cases = { { "", "4K", "Start address not set" }, { "0x1000", "", "Size not set" },
            { "0x10g0", "4K", "Invalid start address" }, { "0x1000", "4Q", "Invalid size" }, { "0x1000", "4K", null } };
        for (String[] c : cases)
            apply("SimulatorDebugger", attributes("ROM_RANGE_OVERRIDE", true, "ROM_START_ADDRESSES",
                Arrays.asList(c[0]), "ROM_SIZES", Arrays.asList(c[1])), c[2]);
    }

    @Test
    public void ocdremoteMessages() throws Exception
    {
        // createTempFile makes a file that exists, so the existence check passes and the later
        // checks are reached.
        String program = File.createTempFile("ocdremote", "").getPath();
        apply("OcdremoteDebugger", attributes("OCDREMOTE", ""), "The location of ocdremote.exe not set");
        apply("OcdremoteDebugger", attributes("OCDREMOTE", "/no/ocdremote"), "/no/ocdremote not found");
        // 65536 is one past the largest port allowed.
        apply("OcdremoteDebugger", attributes("OCDREMOTE", program, "PORT", "65536"),
            "Port number out of range [0, 65535]");
        // A RAVEN device takes addresses 1 to 4, so 5 is refused.
        apply("OcdremoteDebugger", attributes("OCDREMOTE", program, "DEVICE", "RAVEN", "ADDRESS", "5"),
            "Address must be an integer between 1 and 4 for a RAVEN device");
        // MPDEMON_SERIAL takes 1 to 8: 0 is refused here and 8, the inclusive upper bound, is
        // accepted below.
        apply("OcdremoteDebugger", attributes("OCDREMOTE", program, "DEVICE", "MPDEMON_SERIAL", "ADDRESS", "0"),
            "Address must be an integer between 1 and 8 for an MPDEMON_SERIAL device");
        apply("OcdremoteDebugger", attributes("OCDREMOTE", program, "DEVICE", "MPDEMON_SERIAL", "ADDRESS", "8"), null);
    }

    @Test
    public void sysrootPathsFollowTheTranslateChoice() throws Exception
    {
        for (boolean translate : new boolean[] { true, false })
        {
            ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID + "ServerDebugger");
            Shell shell = new Shell(Display.getDefault());
            DebugExample.openPage(ID + "ServerDebugger", wc,
                attributes(SolibBlock.SYSROOT_PATH_TRANSLATION, translate), shell);
            // The group is found by its title; its second child holds the two path text fields.
            Group group = group(shell, "Sysroot pathname translation");
            int texts = 0;
            for (Control c : ((Composite) group.getChildren()[1]).getChildren())
                if (c instanceof Text)
                {
                    // Each path field is enabled exactly when translation is chosen.
                    assertEquals(translate, c.getEnabled());
                    texts++;
                }
            // Exactly two, so a missing or extra field fails the test.
            assertEquals(2, texts);
            shell.dispose();
        }
        // The page shown again for another configuration: that one's choice is the one applied
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID + "ServerDebugger");
        Shell shell = new Shell(Display.getDefault());
        AbstractCDebuggerPage page = DebugExample.openPage(ID + "ServerDebugger", wc,
            attributes(SolibBlock.SYSROOT_PATH_TRANSLATION, true), shell);
        ILaunchConfigurationWorkingCopy other = DebugExample.newConfiguration(ID + "ServerDebugger");
        other.setAttribute(SolibBlock.SYSROOT_PATH_TRANSLATION, false);
        // The page was opened with translation on; after re-initializing from a configuration with
        // it off, applying must write off, so the page takes its state from the configuration it
        // was last given.
        page.initializeFrom(other);
        page.performApply(other);
        assertFalse(other.getAttribute(SolibBlock.SYSROOT_PATH_TRANSLATION, true));
        shell.dispose();
    }

    /**
     * Depth-first search returning the first Group with this title, or null if there is none.
     */
    static Group group(Composite parent, String text)
    {
        for (Control c : parent.getChildren())
        {
            if (c instanceof Group && text.equals(((Group) c).getText()))
                return (Group) c;
            // A Group is a Composite too, so a Group with a different title is searched inside.
            if (c instanceof Composite)
            {
                Group found = group((Composite) c, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
