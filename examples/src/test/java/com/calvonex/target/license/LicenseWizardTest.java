/*
 * Drives the license wizard through its pages without a user. The wizard comes either from the
 * plug-in's own refused license check or is built directly with chosen host IDs. It is then opened
 * non-blocking and worked by setting text fields and sending SWT selection events to buttons and
 * radio buttons. Helpers find buttons by dialog ID and controls by type and label, and they
 * collect the current page's visible texts. Each test opens its own dialog; close disposes it and
 * deletes the license file, so every test starts with no license installed. TestPortal runs for
 * the whole class so the automatic path can log in.
 */
package com.calvonex.target.license;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvonex.examples.HeadlessPlatform;
import com.calvonex.target.SGPPPlugin;

/** The license wizard as the plug-in builds it on a refused license check, in a WizardDialog. */
public class LicenseWizardTest
{
    /**
     * The license file location under the directory HeadlessPlatform.start returns; tests write
     * it, expect it to be written, or expect it to be missing.
     */
    private static File license;
    /**
     * Parent shell and dialog of the current test, set by open and read by button, texts and find.
     */
    private Shell parent;
    private WizardDialog dialog;

    @BeforeClass
    public static void start() throws Exception
    {
        license = new File(HeadlessPlatform.start(), "license/arm-none-eabi/target.lic");
        TestPortal.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        TestPortal.stop();
    }

    @After
    public void close()
    {
        if (parent != null)
            parent.dispose();
        // Removes any license a test installed, so the next test's check is refused again.
        license.delete();
    }

    /** The wizard of the plug-in's own check: LicenseCheckerUI schedules a UIJob holding it (the job itself
     *  needs a workbench window, so the wizard is opened here as that job opens it). */
    private LicenseWizard pluginWizard() throws Exception
    {
        // Collects the jobs scheduled while the check runs; the listener adds to it from whichever
        // thread schedules them.
        List<Job> jobs = new ArrayList<Job>();
        JobChangeAdapter listener = new JobChangeAdapter() {
            public void scheduled(IJobChangeEvent event)
            {
                // Only jobs whose name ends in " Licensing" are kept, so other platform jobs
                // scheduled meanwhile are ignored.
                if (event.getJob().getName().endsWith(" Licensing"))
                    jobs.add(event.getJob());
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        try
        {
            // The check must be refused, because only a refused check schedules the job holding
            // the wizard.
            assertFalse(new LicenseCheckerUI().checkLicense(SGPPPlugin.getDefault()));
        }
        finally
        {
            // Removed in finally so the listener does not stay registered when the assertion
            // fails.
            Job.getJobManager().removeJobChangeListener(listener);
        }
        // Reflection returns the value of the first declared field of type LicenseWizard in the
        // first collected job.
        for (Field f : jobs.get(0).getClass().getDeclaredFields())
            if (f.getType() == LicenseWizard.class)
            {
                f.setAccessible(true);
                return (LicenseWizard) f.get(jobs.get(0));
            }
        // Reached only when the job's class declares no field of that type.
        throw new AssertionError("no wizard in the job");
    }

    private WizardDialog open(LicenseWizard wizard)
    {
        parent = new Shell(Display.getDefault());
        dialog = new WizardDialog(parent, wizard);
        // Non-blocking, so open returns and the test can work the dialog's controls on this
        // thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    private void press(int id)
    {
        Button button = button(id);
        // A click on a disabled button would do nothing, but notifyListeners would still deliver
        // the event, so the enabled state is asserted first.
        assertTrue("button " + id + " enabled", button.isEnabled());
        button.notifyListeners(SWT.Selection, new Event());
    }

    private Button button(int id)
    {
        // The dialog's buttons carry their button ID as widget data, which is how the Next, Back
        // and Finish buttons are told apart.
        for (Control c : controls(dialog.getShell()))
            if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
                return (Button) c;
        throw new AssertionError("no button " + id);
    }

    private static List<Control> controls(Control control)
    {
        List<Control> all = new ArrayList<Control>(List.of(control));
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                all.addAll(controls(child));
        return all;
    }

    private List<String> texts()
    {
        List<String> texts = new ArrayList<String>();
        // Gathers the strings of labels, text fields and links on the current page in tree order;
        // every other control type is skipped.
        for (Control c : controls(dialog.getCurrentPage().getControl()))
            if (c instanceof Label)
                texts.add(((Label) c).getText());
            else if (c instanceof Text)
                texts.add(((Text) c).getText());
            else if (c instanceof Link)
                texts.add(((Link) c).getText());
        return texts;
    }

    private <T extends Control> T find(Class<T> type, String text)
    {
        for (Control c : controls(dialog.getCurrentPage().getControl()))
            if (type.isInstance(c) && (text == null || text.equals(c instanceof Button ? ((Button) c).getText() : "")))
                return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /** Selects a radio button as a click does: the one selected before is deselected, both are notified. */
    private void select(Button radio)
    {
        // Only radio buttons among the same parent's children are deselected; a selected radio in
        // another composite stays selected.
        for (Control c : radio.getParent().getChildren())
            if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0 && ((Button) c).getSelection())
            {
                ((Button) c).setSelection(false);
                c.notifyListeners(SWT.Selection, new Event());
            }
        radio.setSelection(true);
        radio.notifyListeners(SWT.Selection, new Event());
    }

    private String[] hostIds() throws Exception
    {
        // The host IDs a new checker reports, converted to strings and kept in the order it
        // returns them.
        return Arrays.stream(new EclipseLicenseChecker().getHostIDs()).map(Object::toString).toArray(String[]::new);
    }

    @Test
    public void showsTheRefusalAndTheHostIds() throws Exception
    {
        // The plug-in's own check fails because no file exists in the license directory, and the
        // page shows that refusal along with the host IDs.
        open(pluginWizard());
        assertEquals(SGPPPlugin.productName + " License Installation", dialog.getCurrentPage().getTitle());
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("Cannot check out feature ide_ARM_EABI version 20080926: "
            + "no license file found in the license path \"" + license.getParent() + "\"."));
        for (String id : hostIds())
            assertTrue(texts.toString(), texts.contains(id));
        assertFalse(SGPPPlugin.getDefault().hasLicense());
    }

    @Test
    public void everyRefusalIsShownOneALine() throws Exception
    {
        File other = new File(license.getParent(), "other.lic");
        other.getParentFile().mkdirs();
        // Two license files in the license directory, neither valid for this host, should give one
        // refusal line for each file.
        Files.writeString(license.toPath(), "FEATURE a\n");
        Files.writeString(other.toPath(), "FEATURE b\n");
        open(pluginWizard());
        // Deleted by hand right after the wizard is built, because close deletes only the license
        // file.
        other.delete();
        String refusal = "Cannot check out feature ide_ARM_EABI version 20080926: license file %s is not valid for this host.";
        List<String> texts = texts();
        // The two refusals may be joined in either order, so both orders are accepted.
        assertTrue(texts.toString(), texts.contains(String.format(refusal, license) + "\n" + String.format(refusal, other))
            || texts.contains(String.format(refusal, other) + "\n" + String.format(refusal, license)));
    }

    @Test
    public void manualInstallCopiesTheFileAndChecksItAgain() throws Exception
    {
        open(pluginWizard());
        // The manual path is chosen with a radio button on the first page, and Next then leads to
        // the install page.
        select(find(Button.class, "Install a license file you already have"));
        press(IDialogConstants.NEXT_ID);
        assertEquals("Install License File", dialog.getCurrentPage().getTitle());
        // Finish stays disabled until a path is entered.
        assertFalse(button(IDialogConstants.FINISH_ID).isEnabled());

        Text path = find(Text.class, null);
        // A path to a file that does not exist is refused before anything is copied.
        path.setText(license.getParent() + "/missing.lic");
        press(IDialogConstants.FINISH_ID);
        assertEquals("The specified license file does not exist", dialog.getCurrentPage().getErrorMessage());

        File mine = File.createTempFile("mine", ".lic");
        // The source file uses CRLF line ends, and the installed copy asserted below has LF, so
        // the install converts them.
        Files.writeString(mine.toPath(), "FEATURE ide_ARM_EABI calvonex 20080926 permanent uncounted\r\n HOSTID=ANY\r\n");
        path.setText(mine.getPath());
        press(IDialogConstants.FINISH_ID);
        assertEquals("FEATURE ide_ARM_EABI calvonex 20080926 permanent uncounted\n HOSTID=ANY\n",
            Files.readString(license.toPath()));
        // The file is copied even though the following check refuses it, and that refusal is
        // reported on the page.
        assertEquals("The license was installed correctly, but is invalid. Error is: Cannot check out feature "
            + "ide_ARM_EABI version 20080926: license file " + license + " is not valid for this host.",
            dialog.getCurrentPage().getErrorMessage());
        assertFalse(SGPPPlugin.getDefault().hasLicense());
        mine.delete();
    }

    @Test
    public void automaticLogsInAndShowsThePortalsRefusal() throws Exception
    {
        open(pluginWizard());
        press(IDialogConstants.NEXT_ID);
        // The host-ID page may or may not appear on this machine, so it is passed when shown.
        if (dialog.getCurrentPage().getTitle().equals("Select Preferred Host ID"))
            press(IDialogConstants.NEXT_ID);
        assertEquals("Obtain License", dialog.getCurrentPage().getTitle());
        List<Text> fields = new ArrayList<Text>();
        for (Control c : controls(dialog.getCurrentPage().getControl()))
            if (c instanceof Text)
                fields.add((Text) c);
        // The first text field in tree order is the username and the second is the password.
        fields.get(0).setText("bob");
        assertFalse(button(IDialogConstants.FINISH_ID).isEnabled());
        fields.get(1).setText("wrong");
        // A refused password leaves the wizard on this page with the login error.
        press(IDialogConstants.FINISH_ID);
        assertEquals("Could not log in: LoginError: Invalid login", dialog.getCurrentPage().getErrorMessage());

        fields.get(1).setText("builder");
        press(IDialogConstants.FINISH_ID);
        // Once logged in, the portal refuses to issue a license for this host's IDs, so no license
        // file is written.
        assertEquals("Unauthorised: No license is issued for host IDs " + Arrays.toString(hostIds()),
            dialog.getCurrentPage().getErrorMessage());
        assertFalse(license.exists());
    }

    @Test
    public void severalHostIdsAreOfferedAndTheChosenOneIsSentFirst() throws Exception
    {
        // Built directly with two host IDs, so the host-ID page always follows the first page
        // here.
        open(new LicenseWizard("IA32 Windows", "ARM", "EABI", new String[] { "00163e123456", "00163e654321" },
            license.getParent(), "refused", new EclipseLicenseChecker()));
        assertFalse(button(IDialogConstants.FINISH_ID).isEnabled());
        press(IDialogConstants.NEXT_ID);
        assertEquals("Select Preferred Host ID", dialog.getCurrentPage().getTitle());
        select(find(Button.class, "00163e654321"));
        press(IDialogConstants.NEXT_ID);
        // Going Back and then Next again checks that the chosen host ID survives a return to its
        // page.
        press(IDialogConstants.BACK_ID);
        assertEquals("Select Preferred Host ID", dialog.getCurrentPage().getTitle());
        press(IDialogConstants.NEXT_ID);
        for (Control c : controls(dialog.getCurrentPage().getControl()))
            if (c instanceof Text)
                ((Text) c).setText((c.getStyle() & SWT.PASSWORD) != 0 ? "eagle" : "erin");
        press(IDialogConstants.FINISH_ID);
        // The chosen ID is sent first, followed by the remaining one.
        assertTrue(dialog.getCurrentPage().getErrorMessage(),
            dialog.getCurrentPage().getErrorMessage().endsWith("host IDs [00163e654321, 00163e123456]"));
    }

    @Test
    public void withoutHostIdsOnlyTheManualPathIsOffered() throws Exception
    {
        // With null host IDs the automatic radio is disabled, and the page offers a link for
        // submitting a request by hand.
        open(new LicenseWizard("IA32 Windows", "ARM", "EABI", null, license.getParent(), "refused",
            new EclipseLicenseChecker()));
        assertFalse(find(Button.class, "Obtain a license automatically").isEnabled());
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.contains("issue?@template=submit")));
        select(find(Button.class, "Install a license file you already have"));
        press(IDialogConstants.NEXT_ID);
        assertEquals("Install License File", dialog.getCurrentPage().getTitle());
        // Back from the install page returns to the first page.
        press(IDialogConstants.BACK_ID);
        assertEquals(SGPPPlugin.productName + " License Installation", dialog.getCurrentPage().getTitle());
    }
}
