/*
 * Caches portal credentials for the whole process, together with whether they passed a login.
 * getCredentials fetches them when they are not yet verified. It takes them from system properties
 * or, when those are missing, from a login wizard shown on the UI thread, and checks them through
 * setCredentials against the shared connection.
 */
package com.calvonex.target;

import com.calvonex.portal.SGXXPortalConnection;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class PortalCredentials
{
  private static String username = "";
  private static String password = "";
  private static Boolean verified = false;
  private static SGXXPortalConnection connection = null;
  private static final String PORTAL_USERNAME = "com.calvonex.portal.username";
  private static final String PORTAL_PASSWORD = "com.calvonex.portal.password";

  public static synchronized void setCredentials (String u, String p)
    throws Exception
  {
    if (!username.equals (u) || !password.equals (p))
      verified = false; // Force password validation
    // login runs before the fields are stored, so if it throws, the cached pair stays as it was
    // and verified stays false.
    if (!verified) {
      Portal.getConnection ().login (u, p);
      username = u;
      password = p;
      verified = true;
    }
  }

  public static synchronized HashMap<String, Object> getCredentials ()
    throws Exception
  {
    if (!verified) {

      String u = System.getProperty (PORTAL_USERNAME);
      String p = System.getProperty (PORTAL_PASSWORD);
      if (u == null || p == null) {
	final PortalCredentialsWizard PCWizard = new PortalCredentialsWizard ();
	UIJob job = new UIJob ("Sourcery G++ Portal Login") {
	  public IStatus runInUIThread (IProgressMonitor monitor) {
	    Shell shell = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getShell ();
	    WizardDialog dialog = new WizardDialog (shell, PCWizard);
	    dialog.open ();
	    return Status.OK_STATUS;
	  }
	};
	// join blocks this thread until the job ends, which happens only after the modal dialog
	// closes, so the wizard's fields are final when read below.
	job.schedule ();
	job.join ();

	// A login is tried only when both fields are non-empty, using whatever they held when the
	// dialog closed.
	if (!PCWizard.getUsername ().equals ("") && !PCWizard.getPassword ().equals (""))
	  setCredentials (PCWizard.getUsername (), PCWizard.getPassword ());
      }
      if (u != null && p != null)
	setCredentials (u, p);
    }

    // Returns copies plus the verified flag, so callers can tell unverified values, such as two
    // empty strings when nothing was supplied, from checked ones.
    HashMap<String, Object> ret = new HashMap<String, Object> ();
    ret.put ("username", new String (username));
    ret.put ("password", new String (password));
    ret.put ("verified", new Boolean (verified));
    return ret;
  }
};
