/*
 * Tests the two sources of portal credentials: the username and password system properties, which
 * getCredentials returns only after a login accepts them, and the login wizard, whose Finish logs
 * in and closes the dialog only on success. The portal is started once for the class. Afterwards
 * both properties are cleared and TestPortal is stopped, so later test classes in the same JVM
 * start with no credentials set.
 */
package com.calvonex.target;

import static org.junit.Assert.*;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvonex.examples.HeadlessPlatform;
import com.calvonex.portal.PortalException;
import com.calvonex.target.license.TestPortal;

/** The portal credentials, from the two system properties or from the portal login wizard. */
public class PortalCredentialsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        HeadlessPlatform.start();
        TestPortal.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The first test sets these properties; left set, they would reach every later test class
        // in this JVM.
        System.clearProperty("com.calvonex.portal.username");
        System.clearProperty("com.calvonex.portal.password");
        TestPortal.stop();
    }

    @Test
    public void systemPropertiesAreVerifiedByALogin() throws Exception
    {
        // An earlier login in this JVM may have left credentials marked verified, so this reset
        // makes getCredentials log in with the properties set below.
        TestPortal.forgetCredentials();
        System.setProperty("com.calvonex.portal.username", "carol");
        System.setProperty("com.calvonex.portal.password", "crumbs");
        // With a password the portal refuses, getCredentials throws with the portal's login error
        // instead of returning unverified credentials.
        PortalException e = assertThrows(PortalException.class, PortalCredentials::getCredentials);
        assertEquals("Could not log in: roundup.cgi.exceptions.LoginError: Invalid login", e.getMessage());

        System.setProperty("com.calvonex.portal.password", "cookies");
        Map<String, Object> credentials = PortalCredentials.getCredentials();
        assertEquals("carol", credentials.get("username"));
        assertEquals("cookies", credentials.get("password"));
        // The verified entry is true only because this second login succeeded.
        assertEquals(true, credentials.get("verified"));
    }

    @Test
    public void wizardLogsInOnFinishAndStaysOpenOnAWrongPassword() throws Exception
    {
        Shell parent = new Shell(Display.getDefault());
        try
        {
            PortalCredentialsWizard wizard = new PortalCredentialsWizard();
            WizardDialog dialog = new WizardDialog(parent, wizard);
            // A non-blocking open returns at once, so this thread can drive the dialog's controls
            // itself.
            dialog.setBlockOnOpen(false);
            dialog.open();
            Button finish = null;
            // The Finish button is found by its dialog button ID, which the dialog stores as the
            // button's widget data.
            for (Control c : controls(dialog.getShell()))
                if (c instanceof Button && Integer.valueOf(IDialogConstants.FINISH_ID).equals(c.getData()))
                    finish = (Button) c;
            Text username = null, password = null;
            // The page's text fields are told apart by style: the one with SWT.PASSWORD is the
            // password and any other is the username. If there were more fields, the last of each
            // kind would be kept.
            for (Control c : controls(dialog.getCurrentPage().getControl()))
                if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0)
                    password = (Text) c;
                else if (c instanceof Text)
                    username = (Text) c;
            username.setText("dave");
            // Finish stays disabled until both fields hold text.
            assertFalse(finish.isEnabled());
            password.setText("drowned");
            assertTrue(finish.isEnabled());
            // notifyListeners delivers the selection as a click would, with no event loop needed.
            finish.notifyListeners(SWT.Selection, new Event());
            // A refused login keeps the wizard open and shows the portal's error on the page.
            assertEquals("LoginError: Invalid login", dialog.getCurrentPage().getErrorMessage());

            password.setText("diver");
            finish.notifyListeners(SWT.Selection, new Event());
            // A successful login closes the dialog, after which getShell returns null.
            assertNull("the wizard closed", dialog.getShell());
            assertEquals("dave", wizard.getUsername());
            assertEquals("diver", wizard.getPassword());
        }
        finally
        {
            // Disposing the parent also disposes the dialog's shell if an assertion failed while
            // it was still open.
            parent.dispose();
        }
    }

    /**
     * Returns the control followed by all its descendants, depth first with each parent before its
     * children; a control that is not a Composite yields only itself.
     */
    private static java.util.List<Control> controls(Control control)
    {
        java.util.List<Control> all = new java.util.ArrayList<Control>(java.util.List.of(control));
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                all.addAll(controls(child));
        return all;
    }
}
