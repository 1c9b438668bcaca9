/*
 * Tests the ARM sprite launch page and the debugger session it configures. The page test opens the
 * page on a fresh launch configuration and picks devices and configs in its two combos. It then
 * fills the option widgets that appear and checks the page's error message after each change, as
 * well as the attributes performApply writes. The session test starts the debugger from set
 * attributes and compares the commands it produces. The helpers mimic user input: each sets a
 * value, fires the SWT event the page listens for, and pumps the event loop until it is idle.
 */
package com.calvonex.target.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.calvonex.examples.DebugExample;
import com.calvonex.target.BehindLicense;

/**
 * The ARM sprite page (arm.Page) with stubs/sprite/arm-none-eabi-sprite on the PATH, and the
 * sprite debugger's session. Needs stubs/sprite on the test JVM's PATH.
 */
public class SpritePageTest extends BehindLicense
{
    /**
     * Debugger ID used to create configurations, open the page and start sessions.
     */
    static final String ID = "com.calvonex.arm_none_eabi.cdt.debug.mi.core.SpriteDebugger";

    @Test
    public void pageListsDevicesAndConfigsShowsOptionsAndApplies() throws Exception
    {
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID);
        Shell shell = new Shell(Display.getDefault());
        Page page = (Page) DebugExample.openPage(ID, wc, Collections.<String, Object> emptyMap(), shell);
        try
        {
            // The assertion message names the likely cause of a warning here: the sprite program
            // not found on the PATH.
            assertNull("is stubs/sprite on the PATH?", page.fConfiguration.warning());
            List<Combo> combos = find(page.fMainComposite, Combo.class);
            // In tree order the first combo is the device and the second is the config.
            Combo device = combos.get(0), config = combos.get(1);
            assertEquals(Arrays.asList("ARM USB JTAG probe (by serial number)", "ARM Ethernet JTAG probe",
                "Keil ULINK2 (USB)"), Arrays.asList(device.getItems()));
            assertEquals(Arrays.asList("lm3s6965-ek", "mcb2300", "stm32f4-discovery"),
                Arrays.asList(config.getItems()));
            // A new configuration has no config chosen, so the page opens with this error.
            assertEquals("Config is not specified", page.getErrorMessage());

            // ARM USB: text for $serial, optional spinner (speed) and optional file entry (log)
            select(config, 0);
            // Each required option value has to be filled before the page's error clears.
            assertEquals("Value for 'serial' not specified", page.getErrorMessage());
            find(page.fMainComposite, Text.class).get(0).setText("1234");
            assertNull(page.getErrorMessage());
            Spinner speed = find(page.fMainComposite, Spinner.class).get(0);
            assertEquals(12000, speed.getMaximum());
            List<Button> checks = checkboxes(page);
            click(checks.get(0));
            // Setting the selection from code sends no event in SWT, so Modify is fired by hand
            // for the page to notice the new speed.
            speed.setSelection(4000);
            speed.notifyListeners(SWT.Modify, new Event());
            page.performApply(wc);
            assertEquals("armusb:///1234?speed=4000", wc.getAttribute(ConfigurationConstants.CSL_SPRITE_FULL_URL, ""));
            assertEquals("lm3s6965-ek", wc.getAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG_FILE, ""));
            // Enabling the log option without a value makes the page invalid again.
            click(checks.get(1));
            assertEquals("Value for 'log' not specified", page.getErrorMessage());
            type(config, "/no/such/board.xml");
            assertEquals("Config file does not exist", page.getErrorMessage());
            type(device, "");
            assertEquals("Device is not specified", page.getErrorMessage());

            // ARM Ethernet: text for $host, spinner with the port's range, optional file entry
            select(device, 1);
            // Switching the device rebuilds the option widgets, so they are searched for afresh.
            assertEquals(2, find(page.fMainComposite, Text.class).size());
            assertEquals(65535, find(page.fMainComposite, Spinner.class).get(0).getMaximum());
            assertEquals(1, checkboxes(page).size());

            // ULINK: the two Configure... buttons run the sprite, which notes it in the settings file
            select(device, 2);
            List<Button> configure = configureButtons(page);
            assertEquals(2, configure.size());
            String url = page.fConfiguration.fullURL();
            // The URL's config parameter names the settings file, whose path is everything after
            // the first '='.
            assertTrue(url, url.startsWith("ulink:usb?config="));
            click(configure.get(0));
            click(configure.get(1));
            // One line for each click, in the order the buttons were clicked.
            assertEquals(Arrays.asList("configured debug", "configured flash"),
                Files.readAllLines(new File(url.substring(url.indexOf('=') + 1)).toPath()));
            // a ULINK device the sprite does not know: its refusal is shown in a dialog
            type(device, "ulink:usb2");
            // The error dialog opens modally inside the click and blocks this thread, so a timer
            // running in the event loop finds the dialog by title, records it and closes it.
            final List<String> shown = new ArrayList<String>();
            final Display display = shell.getDisplay();
            display.timerExec(100, new Runnable() {
                int tries = 0;

                public void run()
                {
                    for (Shell s : display.getShells())
                        if (s.isVisible() && s.getText().equals("Could not configure"))
                        {
                            shown.add(s.getText());
                            s.close();
                            return;
                        }
                    // Retries every 100 ms up to 100 times, about 10 seconds; if no dialog
                    // appears, the timer stops and the assertion below fails.
                    if (++tries < 100)
                        display.timerExec(100, this);
                }
            });
            click(configureButtons(page).get(0));
            assertEquals(Arrays.asList("Could not configure"), shown);
        }
        finally
        {
            shell.dispose();
        }
    }

    @Test
    public void sessionRunsTheSpriteAsTheRemoteTarget() throws Exception
    {
        // In the expected commands, the sprite runs as a pipe target with the URL and config
        // quoted; in non-verbose run mode it gets -q, and a download follows.
        assertEquals(Arrays.asList("set remotetimeout 10",
            "-target-select remote | arm-none-eabi-sprite -q 'armusb:///1234' 'mcb2300'", "-target-download",
            "set backtrace limit 100"), session(false, "run"));
        // In verbose attach mode the flags become -v and -a, and only the target-select command is
        // compared.
        assertEquals("-target-select remote | arm-none-eabi-sprite -v -a 'armusb:///1234' 'mcb2300'",
            session(true, "attach").get(1));
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID);
        try
        {
            DebugExample.startSession(ID, wc);
            throw new AssertionError("started");
        }
        catch (CoreException e)
        {
            // A configuration with neither URL nor config is refused before any session starts.
            assertEquals("Debugger options not set", e.getMessage());
        }
    }

    /**
     * Builds a configuration with a fixed URL and config plus the given verbose flag and start
     * mode, and returns the commands DebugExample.startSession reports.
     */
    static List<String> session(boolean verbose, String mode) throws Exception
    {
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(ID);
        wc.setAttribute(ConfigurationConstants.CSL_SPRITE_FULL_URL, "armusb:///1234");
        wc.setAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG_FILE, "mcb2300");
        wc.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_VERBOSE_MODE, verbose);
        wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", mode);
        return DebugExample.startSession(ID, wc);
    }

    static void select(Combo combo, int index)
    {
        combo.select(index);
        // Selecting from code sends no Modify event, so it is fired by hand; pump then runs
        // anything the page posted to the event loop.
        combo.notifyListeners(SWT.Modify, new Event());
        pump();
    }

    static void type(Combo combo, String text)
    {
        // Setting the text from code also sends no Modify event, so it is fired the same way.
        combo.setText(text);
        combo.notifyListeners(SWT.Modify, new Event());
        pump();
    }

    static void click(Button button)
    {
        if ((button.getStyle() & SWT.CHECK) != 0)
            button.setSelection(!button.getSelection());
        button.notifyListeners(SWT.Selection, new Event());
        pump();
    }

    static void pump()
    {
        // readAndDispatch returns false once the queue is empty, so the loop ends when the display
        // is idle.
        while (Display.getDefault().readAndDispatch())
            ;
    }

    static List<Button> checkboxes(Page page)
    {
        List<Button> checks = new ArrayList<Button>();
        for (Button b : find(page.fMainComposite, Button.class))
            if ((b.getStyle() & SWT.CHECK) != 0)
                checks.add(b);
        return checks;
    }

    static List<Button> configureButtons(Page page)
    {
        List<Button> configure = new ArrayList<Button>();
        for (Button b : find(page.fMainComposite, Button.class))
            if (b.getText().equals("Configure..."))
                configure.add(b);
        return configure;
    }

    /**
     * Collects matching descendants of parent, excluding parent itself, depth first; a matching
     * composite is still searched for nested matches.
     */
    static <T extends Control> List<T> find(Composite parent, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Control c : parent.getChildren())
        {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Composite)
                found.addAll(find((Composite) c, type));
        }
        return found;
    }
}
