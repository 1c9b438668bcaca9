/*
 * Single-page login wizard that collects a portal username and password and offers a registration
 * link opened in an external browser. On Finish it checks the pair by logging in through the
 * shared connection. Each edit copies the text into the wizard's fields and refreshes the buttons,
 * so Finish is enabled only while both fields are non-empty. A failed login keeps the dialog open
 * and shows the reason on the page.
 */
package com.calvonex.target;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

class PortalCredentialsWizard
  extends Wizard
{
  private final static String PCW_TITLE = "Sourcery G++ Portal Login";
  private final static String PCW_ASK = "Please enter your username and password for the Sourcery G++ Portal:";
  private final static String PCW_USERNAME = "Username";
  private final static String PCW_PASSWORD = "Password";

  /**
   * Start empty and follow every edit, so the getters return the last typed text even if the
   * dialog closes without a successful Finish.
   */
  private String username = "";
  private String password = "";

  public String getUsername () { return username; }
  public String getPassword () { return password; }

  private IWizardPage gcPage;

  /**
   * Uses a two-column grid: the prompt and the three numbered steps span both columns, while each
   * label shares a row with its text field.
   */
  class GetCredentialsPage
    extends WizardPage
  {
    GetCredentialsPage () {
      super (PCW_TITLE);
      setTitle (PCW_TITLE);
    }
   
    public void createControl (Composite parent) {
      final Composite pageComposite = new Composite (parent, SWT.NONE);
      pageComposite.setLayoutData (new GridData (GridData.FILL_BOTH));
      pageComposite.setLayout (new GridLayout (2, false));

      final Label askLabel = new Label (pageComposite, SWT.WRAP);
      askLabel.setText (PCW_ASK);
      GridData askData = new GridData ();
      askData.horizontalSpan = 2;
      askData.horizontalAlignment = SWT.FILL;
      askLabel.setLayoutData (askData);

      final Label usernameLabel = new Label (pageComposite, SWT.WRAP);
      usernameLabel.setText (PCW_USERNAME);
      GridData usernameLabelData = new GridData ();
      usernameLabelData.horizontalSpan = 1;
      usernameLabel.setLayoutData (usernameLabelData);
      final Text tusername = new Text (pageComposite, SWT.BORDER);
      GridData usernameData = new GridData ();
      usernameData.horizontalAlignment = SWT.FILL;
      usernameData.grabExcessHorizontalSpace = true;
      tusername.setLayoutData (usernameData);
      // Keeps the wizard field in step with the widget and makes the container re-evaluate
      // canFinish.
      tusername.addModifyListener (new ModifyListener () {
	  public void modifyText (ModifyEvent e) {
	    username = tusername.getText ();
	    getWizard ().getContainer ().updateButtons ();
	  }
	});
      
      final Label passwordLabel = new Label (pageComposite, SWT.NONE);
      passwordLabel.setText (PCW_PASSWORD);
      GridData passwordLabelData = new GridData ();
      passwordLabelData.horizontalSpan = 1;
      passwordLabel.setLayoutData (passwordLabelData);
      // SWT.PASSWORD masks the typed characters.
      final Text tpassword = new Text (pageComposite, SWT.PASSWORD | SWT.BORDER);
      GridData passwordData = new GridData ();
      passwordData.horizontalAlignment = SWT.FILL;
      passwordData.grabExcessHorizontalSpace = true;
      tpassword.setLayoutData (passwordData);
      tpassword.addModifyListener (new ModifyListener () {
	  public void modifyText (ModifyEvent e) {
	    password = tpassword.getText ();
	    getWizard ().getContainer ().updateButtons ();
	  }
	});    
      
      final Label registerLabel = new Label (pageComposite, SWT.WRAP);
      registerLabel.setText ("If you do not already have an account with the Sourcery G++ Portal, you must register for an evaluation subscription:");
      GridData registerLabelData = new GridData ();
      registerLabelData.horizontalSpan = 2;
      registerLabelData.grabExcessHorizontalSpace = true;
      registerLabelData.horizontalAlignment = SWT.FILL;
      registerLabel.setLayoutData (registerLabelData);

      final Link link = new Link (pageComposite, SWT.WRAP);
      link.setText ("1. Register at <a href=\"https://support.vendor.example/GNUToolchain//user?@template=register\">https://support.vendor.example/GNUToolchain/</a>.");
      GridData linkData = new GridData ();
      linkData.horizontalSpan = 2;
      linkData.horizontalAlignment = SWT.FILL;
      linkData.horizontalIndent = 12;
      link.setLayoutData (linkData);
      // event.text holds the href of the clicked anchor, which opens in the workbench's external
      // browser.
      link.addListener (SWT.Selection, new Listener () {
	  public void handleEvent (Event event) {
	    try {
	      IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench ().getBrowserSupport ();
	      final IWebBrowser browser = browserSupport.getExternalBrowser ();
	      browser.openURL (new URL (event.text));
	    }
	    catch (CoreException e) {
	      // Shown on this page when no external browser can be obtained; a malformed href is
	      // ignored.
	      setErrorMessage ("Could not launch web browser. Make sure one is installed.");
	    }
	    catch (MalformedURLException e) {
	    }
	  }
	});

      final Label requestLabel = new Label (pageComposite, SWT.WRAP);
      requestLabel.setText ("2. Request an evaluation subscription for Sourcery G++. Your host system is \"IA32 Windows\". Your target system is \"ARM EABI\".");
      GridData requestLabelData = new GridData ();
      requestLabelData.horizontalSpan = 2;
      requestLabelData.grabExcessHorizontalSpace = true;
      requestLabelData.horizontalAlignment = SWT.FILL;
      // The 12-pixel indent sets the numbered steps apart from the prompt text above them.
      requestLabelData.horizontalIndent = 12;
      requestLabel.setLayoutData (requestLabelData);

      final Label enterLabel = new Label (pageComposite, SWT.WRAP);
      enterLabel.setText ("3. Enter the username and password for your Portal account above.");
      GridData enterLabelData = new GridData ();
      enterLabelData.horizontalSpan = 2;
      enterLabelData.grabExcessHorizontalSpace = true;
      enterLabelData.horizontalAlignment = SWT.FILL;
      enterLabelData.horizontalIndent = 12;
      enterLabel.setLayoutData (enterLabelData);

      setControl (pageComposite);
    }
  }
  
  /**
   * The only page; since getNextPage and getPreviousPage below return null, there is no navigation
   * away from it.
   */
  public void addPages () {
    gcPage = new GetCredentialsPage ();
    addPage (gcPage);
  }

  public IWizardPage getNextPage (IWizardPage page)
  {
    return null;
  }

  public IWizardPage getPreviousPage (IWizardPage page)
  {
    return null;
  }

  /**
   * No trimming is done, so a single space counts as a non-empty entry.
   */
  public boolean canFinish ()
  {
    if (password.equals (""))
      return false;
    if (username.equals (""))
      return false;
    return true;
  }

  public boolean performFinish ()
  {
    try {
      // Finishing is refused unless the credentials page is showing.
      if (getContainer ().getCurrentPage () != gcPage)
	return false;

      Portal.getConnection ().login (username, password);
    }
    catch (Exception e) {
      // The message comes from the exception's cause, with the first match of a fixed prefix
      // removed; returning false keeps the dialog open for another try.
      setErrorMessageForCurrentPage (e.getCause ().getMessage ().replaceFirst ("roundup.cgi.exceptions.", ""));
      return false;
    }
    return true;
  }
  
  void setErrorMessageForCurrentPage (String errorMessage)
  {
    // Only a credentials page can show the message; on any other page it is dropped.
    IWizardPage currentPage = getContainer ().getCurrentPage ();
    if (currentPage instanceof GetCredentialsPage)
      ((GetCredentialsPage) currentPage).setErrorMessage (errorMessage);
  }
}
