/*
 * Walks the user through installing a license when none is valid, using a JFace wizard whose four
 * pages share one State object. The first page shows the error and the host IDs, and lets the user
 * choose automatic or manual installation. getNextPage and getPreviousPage then route through an
 * optional host ID page, a portal login page or a file selection page, based on that choice and on
 * how many host IDs exist. Page listeners copy input into State and call updateButtons, so
 * canFinish is re-evaluated as the user types. performFinish either downloads the license in a
 * forked progress task or reads a chosen file, writes it to the license directory, runs the
 * checker, then switches to the C perspective and closes the intro.
 */
package com.calvonex.target.license;

import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.target.Portal;
import com.calvonex.target.PortalCredentials;
import com.calvonex.target.SGPPPlugin;
import com.calvonex.target.UIUtils;
import com.calvonex.target.util.FileEntryFactory;
import com.macrovision.flexlm.FlexlmException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;

/**
 * Every page's createControl reads fState, which the constructor fills, so State is complete
 * before any page is built.
 */
class LicenseWizard extends Wizard
{
    /**
     * Runs after a license file is written; a failing check keeps the wizard open on the current
     * page.
     */
    private EclipseLicenseChecker fChecker;
    /**
     * One state object shared by all pages and the finish logic; pages write to it from widget
     * listeners, and the wizard reads it for navigation and finish.
     */
    private State fState;
    /**
     * The four page fields are compared by identity in navigation, canFinish and performFinish, so
     * each must hold the same instance that addPages registered.
     */
    private IWizardPage fNoLicense;
    private IWizardPage fSelectId;
    private IWizardPage fDownloadLicense;
    private IWizardPage fManualInstall;
    
    /**
     * Plain mutable record of the wizard's inputs; the first six fields come from the constructor
     * and the rest are edited through the pages.
     */
    class State
    {
        public String hostOs;
        public String targetArch;
        public String targetOs;
        /**
         * Never null once the constructor has run, since a null argument becomes an empty array;
         * its length decides which pages and options appear.
         */
        public String[] hostIds;
        public String licenseDirectory;
        /**
         * Shown verbatim under the description on the first page.
         */
        public String errorMessage;
        
        /**
         * Tracks the automatic radio button on the first page; it decides where Next leads and
         * which page may finish.
         */
        public boolean obtainAutomatically;
        /**
         * Username, password and licenseFile start as empty strings, so canFinish can call equals
         * without a null check; empty means not entered yet.
         */
        public String username = "";
        public String password = "";
        public String licenseFile = "";
        /**
         * Index into hostIds of the preferred ID, defaulting to 0; LicenseWorker moves this entry
         * to the front of the list sent to the portal.
         */
        public int selectedHostId;
    }
    
    /**
     * Base for pages that show clickable links; it adds only a shared listener that opens a link's
     * target in the external browser.
     */
    abstract class LicenseWizardPage extends WizardPage
    {
        LicenseWizardPage(String name)
        {
            super(name);
        }
        
        /**
         * The returned listener is attached to Link widgets; for a Link selection event, SWT puts
         * the clicked anchor's href in event.text, which is parsed here.
         */
        protected Listener createBrowserListener()
        {
            return new Listener() 
            {
                public void handleEvent(Event event) 
                {        
                    try
                    {
                        URL url = new URL(event.text);

                        try
                        {
                            // Goes through the workbench browser support, so the page opens in the
                            // system's external browser rather than inside the IDE.
                            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
                        }
                        
                        catch (CoreException e)
                        {
                            // The URL is included in the message so the user can still visit it by
                            // hand when the browser cannot start.
                            setErrorMessage("Your web browser failed to start: " + e.getMessage() 
                                    + ".  Please visit " + event.text + ".");                    
                        }
                    }
                    
                    catch (MalformedURLException ex)
                    {
                        // Reached when the href is not a well-formed URL, for example one without
                        // a scheme; the error is shown on the page and no browser is opened.
                        setErrorMessage(event.text + "is not a valid URL: " + ex.getMessage());
                    }
                }
             };    
        }
    }
    
    /**
     * First page, always shown; it reports why no license was found, lists the host IDs and offers
     * the two installation methods.
     */
    class NoLicensePage extends LicenseWizardPage
    {
        NoLicensePage()
        {
            super("No license");
            setTitle("Sourcery G++ for ARM EABI License Installation");
        }
        
        public void createControl(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));
            composite.setLayout(new GridLayout(1, false));
            
            Label description = new Label(composite, SWT.WRAP);
            description.setText("No valid license for Sourcery G++ for ARM EABI was found. "
                    + "The error was:");
            Label error = new Label(composite, SWT.WRAP);
            error.setText(fState.errorMessage);
            GridData data;
            data = new GridData();
            data.horizontalIndent = 12;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            error.setLayoutData(data);
            
            UIUtils.addHorizontalSeparatorToGrid(composite);
            
            // With at least one host ID, the IDs are listed in read-only fields so they can be
            // selected and copied; with none, the user is pointed to a support request instead.
            if (fState.hostIds.length != 0)
            {
                Label label;
                Text text;
                label = new Label(composite, SWT.WRAP);
                label.setText("Your Host IDs(s) are:");
                
                // One fixed-font, read-only field per ID, indented 12 pixels under the heading.
                for (String hostId : fState.hostIds)
                {
                    text = new Text(composite, SWT.READ_ONLY);
                    text.setText(hostId);
                    UIUtils.setFixedFont(text);
                    data = new GridData();
                    data.horizontalIndent = 12;
                    text.setLayoutData(data);
                }
            }
            
            else
            {
                Link link = new Link(composite, SWT.WRAP);
                UIUtils.setWrapGridLayoutData(link);
                
                // The support URL comes from the shared portal connection and becomes the anchor's
                // href, which the browser listener later reads back from event.text.
                String supportRequestURL = Portal.getConnection().getSupportRequestURLAsString();
                
                link.setText("The Host ID for your computer could not be determined. "
                    + "If you do not already have a license file, please file a support request "
                    + "through the <a href=\"" + supportRequestURL + "\">Sourcery G++ Portal</a>. "
                    + "CalvoNex's support team will then provide you with a license file."); 
                
                link.addListener(SWT.Selection, createBrowserListener());
            }
            
            UIUtils.addHorizontalSeparatorToGrid(composite);
            
            Label description2 = new Label(composite, SWT.WRAP);
            UIUtils.setWrapGridLayoutData(description2);
            description2.setText("You must install a license to use Sourcery G++.  " 
                    + "Please select a license installation method:");
            
            // Declared final so the anonymous listener below can read its selection.
            final Button automatic = new Button(composite, SWT.RADIO);
            automatic.setText("Obtain a license automatically");
            // Selected by default to match obtainAutomatically, which the constructor sets to
            // true.
            automatic.setSelection(true);
            automatic.addSelectionListener(new SelectionListener() {

                public void widgetDefaultSelected(SelectionEvent e)
                {
                    widgetSelected(e);
                }

                public void widgetSelected(SelectionEvent e)
                {
                    // In an SWT radio group, both the newly selected and the deselected button get
                    // a selection event. Clicking the manual button therefore also lands here with
                    // getSelection false, which is why the manual button has no listener of its
                    // own.
                    fState.obtainAutomatically = automatic.getSelection();
                } });
            
            Button manual = new Button(composite, SWT.RADIO);
            manual.setText("Install a license file you already have");
            
            // Without host IDs there is nothing to send to the portal, so the automatic option is
            // greyed out.
            if (fState.hostIds.length == 0)
            {
                automatic.setEnabled(false);
            }
            
            Label description3 = new Label(composite, SWT.WRAP);
            UIUtils.setWrapGridLayoutData(description3);
            description3.setText("If you cancel this wizard, you will be prompted again to install " 
                    + "a license the next time you start the Sourcery G++ IDE.");
            
            setControl(composite);
        }
    };
    
    /**
     * Shown only when automatic install is chosen and more than one host ID exists (see
     * getNextPage); it records which ID the license should be tied to.
     */
    class SelectPreferredIdPage extends WizardPage
    {
        SelectPreferredIdPage()
        {
            super("Select preferred host ID");
            setTitle("Select Preferred Host ID");
        }
        
        public void createControl(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(1, false));
            
            Label description = new Label(composite, SWT.WRAP);
            int diskId = 0;
            int other = 0;
            
            // Counts IDs starting with DISK_SERIAL_NUM against all others to pick the explanation;
            // for example, two disk IDs and no others select the hard-drive wording.
            for (String id : fState.hostIds)
            {
                if (id.startsWith("DISK_SERIAL_NUM"))
                {
                    ++diskId;
                }
                else
                {
                    ++other;
                }
            }
            
            String descriptionText;
            
            // other == 0 means every ID is a disk serial number.
            if (other == 0)
            {   
                descriptionText = "Your computer has multiple hard drives that can be used as host IDs.  "
                            + "Please select the one you prefer to use for your license.  "
                            + "You should choose an ID corresponding to a device that is unlikely to be removed from your computer.";
            }
            
            else if (diskId == 0)
            {
                // diskId == 0 means no ID is a disk serial, so the text speaks only of MAC
                // addresses.
                descriptionText = "Your computer has multiple network interface devices that can be "
                        + "used as host IDs.  Please select the MAC address of the device you "
                        + "prefer to use for your license.  You should choose an ID corresponding "
                        + "to a device that is unlikely to be removed from your computer.";
            }
            
            else
            {
                // Mixed case, for example one disk serial and two MAC addresses; the text
                // recommends the disk serial.
                descriptionText = "Your computer has multiple devices that can be used as "
                            + "host IDs.  Please select the one you prefer to use for your "
                            + "license.  A host ID corresponding to a hard disk serial number "
                            + "is normally the best choice as it is unlikely to be removed from "
                            + "the computer.  You can also select a network interface device "
                            + "identified by its MAC address.";
            }
            
            description.setText(descriptionText);
            GridData data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            data.grabExcessHorizontalSpace = true;
            description.setLayoutData(data);
            
            // One radio button per host ID, in array order, so button i maps to index i in State.
            for (int i = 0; i < fState.hostIds.length; ++i)
            {                
                final int index = i;
                final Button button = new Button(composite, SWT.RADIO);
                button.setText(fState.hostIds[i]);
                UIUtils.setFixedFont(button);
                // Preselects the stored choice, so coming back to this page with Back shows the
                // earlier pick instead of the first ID.
                button.setSelection(i == fState.selectedHostId);
                button.addSelectionListener(new SelectionListener() {

                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e)
                    {
                        // Only the newly selected button writes its index; the button losing
                        // selection also gets an event and must not overwrite it.
                        if (button.getSelection())
                        {
                            fState.selectedHostId = index;
                        }
                    } });
                data = new GridData();
                data.horizontalIndent = 12;
                button.setLayoutData(data);
            }
            
            setControl(composite);
        }
    }
    
    /**
     * Collects portal credentials for the automatic download and explains how to register; Finish
     * becomes available here once both fields are non-empty.
     */
    class DownloadLicensePage extends LicenseWizardPage
    {
        DownloadLicensePage()
        {
            super("Obtain license");
            setTitle("Obtain License");
        }
        
        public void createControl(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));
            // Two columns: labels in the first, text fields in the second; full-width rows use
            // horizontalSpan 2.
            composite.setLayout(new GridLayout(2, false));
            
            Label description1 = new Label(composite, SWT.WRAP);
            description1.setText("Please enter your username and password "
                    + "for the Sourcery G++ Portal:");
            GridData data;
            data = new GridData();
            data.horizontalSpan = 2;
            data.horizontalAlignment = GridData.FILL;
            description1.setLayoutData(data);
            
            Label usernameLabel = new Label(composite, 0);
            usernameLabel.setText("Username");
            data = new GridData();
            data.horizontalIndent = 12;
            usernameLabel.setLayoutData(data);
            
            final Text usernameText = new Text(composite, SWT.BORDER);
            data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            data.grabExcessHorizontalSpace = true;
            usernameText.setLayoutData(data);
            usernameText.addModifyListener(new ModifyListener() {

                public void modifyText(ModifyEvent e)
                {
                    fState.username = usernameText.getText();
                    // Each keystroke copies the text into State and asks the container to refresh
                    // its buttons. That calls canFinish again, so Finish turns on as soon as both
                    // fields are filled.
                    getWizard().getContainer().updateButtons();
                }});
                 
            Label passwordLabel = new Label(composite, 0);
            passwordLabel.setText("Password");
            data = new GridData();
            data.horizontalIndent = 12;
            passwordLabel.setLayoutData(data);
            
            // SWT.PASSWORD masks the typed characters on screen.
            final Text passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
            data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            passwordText.setLayoutData(data);
            passwordText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e)
                {
                    fState.password = passwordText.getText();
                    getWizard().getContainer().updateButtons();
                }});
                
            Label notice = new Label(composite, SWT.WRAP);
            notice.setText("Your username and password will be sent using an encrypted connection.");
            data = new GridData();
            data.horizontalSpan = 2;
            data.horizontalAlignment = GridData.FILL;
            notice.setLayoutData(data);
                
            Label separator = new Label(composite,  SWT.HORIZONTAL | SWT.SEPARATOR);
            data = new GridData();
            data.horizontalSpan = 2;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            separator.setLayoutData(data);
            
            Label registerDescription = new Label(composite, SWT.WRAP);
            registerDescription.setText("If you do not already have an account with the "
                    + "Sourcery G++ Portal, you must register for an evaluation subscription:");
            data = new GridData();
            data.horizontalSpan = 2;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            registerDescription.setLayoutData(data);
                        
            Link registerLink = new Link(composite, SWT.WRAP);
            
            // The registration link's target comes from the portal connection; clicks are handled
            // by the shared browser listener.
            String registrationURL = Portal.getConnection().getRegistrationURLAsString();
            registerLink.setText("1. Register with the " + 
            "<a href=\"" + registrationURL + "\">Sourcery G++ Portal</a>.");
            data = new GridData();
            data.horizontalSpan = 2;
            data.horizontalAlignment = GridData.FILL;
            data.horizontalIndent = 12;
            registerLink.setLayoutData(data);
                        
            registerLink.addListener(SWT.Selection, createBrowserListener());
            
            Label requestSubscription = new Label(composite, SWT.WRAP);
            // Shows the host and target values given to the constructor, so the user can request
            // the matching subscription.
            requestSubscription.setText("2. Request an evaluation subscription for "
                    + "Sourcery G++. Your host system is \"" + fState.hostOs + "\". "
                    + "Your target system is \"" + fState.targetArch + " " + fState.targetOs + "\".");
            data = new GridData();
            data.horizontalSpan = 2;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            data.horizontalIndent = 12;
            requestSubscription.setLayoutData(data);
                
            Label enterUsernameAndPassword = new Label(composite, SWT.WRAP);
            enterUsernameAndPassword.setText("3. Enter the username and password for your Portal account "
                    + "above.");
            data = new GridData();
            data.horizontalSpan = 2;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            data.horizontalIndent = 12;
            enterUsernameAndPassword.setLayoutData(data);
                
            setControl(composite);            
        }
    }
    
    /**
     * Lets the user pick an existing license file; Finish is enabled once the path is non-empty,
     * and whether the file exists is checked only in performFinish.
     */
    class ManualInstallPage extends WizardPage
    {
        public ManualInstallPage()
        {
            super("Install License File");
            setTitle("Install License File");
        }
        
        public void createControl(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(1, false));
            
            Label description = new Label(composite, SWT.NONE);
            description.setText("Select your license file:");
            
            // FileEntryFactory builds the path field in this composite; only its text field is
            // used here.
            final FileEntryFactory.FileEntry entry = FileEntryFactory.create(composite, 
                    "Select your license file:");
            entry.text.addModifyListener(new ModifyListener() {
               public void modifyText(ModifyEvent e)
               {
                   // Same pattern as the download page: store the path, then refresh the buttons
                   // so canFinish sees it.
                   fState.licenseFile = entry.text.getText();
                   getWizard().getContainer().updateButtons();
               }                
            });
            
            setControl(composite);            
        }
    }
    
    /**
     * Copies the detection results into State and defaults to automatic install with the first
     * host ID preferred.
     */
    public LicenseWizard(String hostOs, 
                         String targetArch, 
                         String targetOs, 
                         String[] hostIds, 
                         String licenseDirectory, 
                         String errorMessage, 
                         EclipseLicenseChecker checker)
    {
        fChecker = checker;
        fState = new State();
        fState.hostOs = hostOs;
        fState.targetArch = targetArch;
        fState.targetOs = targetOs;
        
        // Turns a null ID list into an empty one, so later length checks and loops need no null
        // tests.
        if (hostIds == null)
        {
            hostIds = new String[0];
        }
        
        fState.hostIds = hostIds;
        fState.licenseDirectory = licenseDirectory;
        fState.errorMessage = errorMessage;
        fState.obtainAutomatically = true;
        fState.selectedHostId = 0;
        setWindowTitle("Sourcery G++ for ARM EABI Licensing");
        // Lets getContainer().run in performFinish show progress for LicenseWorker.
        setNeedsProgressMonitor(true);
    }
    
    // Overrides
    @Override
    public void addPages()
    {
        // Pages are registered in this order, but the order the user sees comes from the
        // getNextPage override.
        fNoLicense = new NoLicensePage();
        addPage(fNoLicense);
        fSelectId = new SelectPreferredIdPage();
        addPage(fSelectId);
        fDownloadLicense = new DownloadLicensePage();
        addPage(fDownloadLicense);
        fManualInstall = new ManualInstallPage();
        addPage(fManualInstall);
    }
    
    /**
     * From the first page: automatic with two or more IDs goes to the ID choice, automatic with
     * zero or one ID goes straight to download, and manual goes to file selection. The download
     * and manual pages have no next page, so Finish is the only way forward from them.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page)
    {
        if (page == fNoLicense)
        {
            if (fState.obtainAutomatically)
            {
                if (fState.hostIds.length > 1)
                {
                    return fSelectId; 
                }
                
                else
                {
                    return fDownloadLicense;
                }
            }
            
            else
            {
                return fManualInstall;
            }
        }
        
        else if (page == fSelectId)
        {
            return fDownloadLicense;
        }
        
        else
        {
            return null;
        }
    }
    
    /**
     * Mirrors getNextPage so Back retraces the same path; the download page returns to the ID page
     * only when more than one ID exists.
     */
    @Override
    public IWizardPage getPreviousPage(IWizardPage page)
    {
        if (page == fDownloadLicense)
        {
            if (fState.hostIds.length > 1)
            {
                return fSelectId;
            }
            else
            {
                return fNoLicense;
            }
        }
        
        else if (page == fSelectId)
        {
            return fNoLicense;
        }
        
        else if (page == fManualInstall)
        {
            return fNoLicense;
        }
        
        else
        {
            return null;
        }
    }
    
    /**
     * Finish is enabled only on the page that ends the chosen path, and only with its inputs
     * non-empty; for example, on the download page with username "a" and an empty password it
     * stays disabled.
     */
    @Override
    public boolean canFinish()
    {
        if (getContainer().getCurrentPage() == fDownloadLicense 
                && fState.obtainAutomatically 
                && fState.username.equals("") == false
                && fState.password.equals("") == false)
        {
            return true;
        }
        else if (getContainer().getCurrentPage() == fManualInstall 
                && fState.obtainAutomatically == false
                && fState.licenseFile.equals("") == false)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Runs the portal login and download inside the container's progress dialog; every failure is
     * wrapped in InvocationTargetException, which performFinish unwraps for its message.
     */
    class LicenseWorker implements IRunnableWithProgress
    {
        
        public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException
        {
            // The task totals 100 units, and login counts for the first 50.
            monitor.beginTask("Obtaining license", 100);
            monitor.subTask("- Logging in");
            
            try
            {
                // Log in.               
                PortalCredentials.setCredentials(fState.username, fState.password);
                // Credentials are stored through PortalCredentials before the shared connection
                // logs in with them.
                SGXXPortalConnection connection = Portal.getConnection();
                connection.login(fState.username, fState.password);
                monitor.worked(50);
                
                // Request the license.
                monitor.subTask("- Downloading");
                                
                // Put the selected host ID at the front.
                String[] hostIds = new String[fState.hostIds.length];
                // Builds a reordered copy with the preferred ID first and the rest in their
                // original order; for example, IDs [A, B, C] with selectedHostId 2 give [C, A, B].
                // At least one ID must exist.
                hostIds[0] = fState.hostIds[fState.selectedHostId];
                
                int hostIdIndex = 1;
                
                for (int i = 0; i < fState.hostIds.length; ++i)
                {
                    if (i != fState.selectedHostId)
                    {
                        hostIds[hostIdIndex++] = fState.hostIds[i];
                    }
                }
                
                // The portal returns the license text, which installLicense writes to disk on this
                // worker thread.
                String licenseText = connection.requestLicense(fState.hostOs, 
                                                               fState.targetArch,
                                                               fState.targetOs,
                                                               hostIds);
                // Write the license out to disk.                    
                installLicense(licenseText);
            }
            
            catch (Exception exception)
            {
                // Wrapping lets run's declared exceptions carry any failure, including the
                // Exception thrown by installLicense.
                throw new InvocationTargetException(exception);
            }
            
            monitor.done();
        }
    }
    
    /**
     * Installs the license by the chosen method, validates it, then adjusts the workbench;
     * returning false keeps the wizard open with an error on the current page.
     */
    @Override
    public boolean performFinish()
    {          
        try
        {
            if (getContainer().getCurrentPage() == fDownloadLicense)
            {                
                IRunnableWithProgress worker = new LicenseWorker();
                // fork true runs the worker off the UI thread while the dialog shows progress;
                // cancelable true enables the dialog's cancel control.
                getContainer().run(true, true, worker);
            }
            
            else if (getContainer().getCurrentPage() == fManualInstall)
            {
                // Existence is checked here rather than in canFinish, so a typed path that does
                // not exist still enables Finish and then fails with this message.
                File sourceFile = new File(fState.licenseFile);
                                
                if (sourceFile.exists() == false)
                {
                    setErrorMessageForCurrentPage("The specified license file does not exist");
                    return false;
                }
                
                String licenseText = null;
                
                try
                {
                    // Reads line by line and joins the lines with \n, so any line ending in the
                    // file becomes \n and a non-empty result always ends with one; an empty file
                    // yields an empty string.
                    StringBuffer buffer = new StringBuffer(1024);
                    BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
                    String line;
                    
                    while ((line = reader.readLine()) != null)
                    {
                        buffer.append(line + "\n");
                    }
                    
                    licenseText = buffer.toString();
                }
                
                catch (IOException exception)
                {
                    setErrorMessageForCurrentPage("Cannot read the specified license file");
                    return false;
                }
                
                // Errors from installLicense reach the outer catch, which shows them on this page.
                installLicense(licenseText);
            }
        }
        
        catch (Exception exception)
        {                
            String error;
            
            // Worker failures arrive wrapped, so the cause's message is used; exceptions thrown
            // directly, for example by installLicense, are used as they are.
            if (exception instanceof InvocationTargetException)
            {
                error = ((InvocationTargetException)exception).getCause().getMessage();
            }
            else
            {
                error = exception.getMessage();
            }
            
            // Strips the first occurrence of the roundup.cgi.exceptions. prefix from the message
            // before it is shown.
            error = error.replaceFirst("roundup.cgi.exceptions.", "");
            
            setErrorMessageForCurrentPage(error);     
            return false;
        }
        
        // Check the license.
        try
        {
            // Validation runs after installation by either method; success marks the plugin as
            // licensed.
            fChecker.check();
            SGPPPlugin.getDefault().setHasLicense(true);
        }
        
        catch (FlexlmException exception)
        {
            // The written file is left in place; the user can correct the input and press Finish
            // again.
            setErrorMessageForCurrentPage("The license was installed correctly, but is invalid. Error is: " + exception.getMessage());
            return false;
        }
        
        // Switch to C perspective.
        IWorkbench bench = PlatformUI.getWorkbench();
        
        try
        {
            // A failure to open the CDT C perspective is ignored, so a valid license still closes
            // the wizard.
            bench.showPerspective("org.eclipse.cdt.ui.CPerspective",
                                  bench.getActiveWorkbenchWindow());
        }
        
        catch (WorkbenchException e)
        {
            // Ignored.
        }
        
        // Close intro panel if present.
        IIntroManager manager = bench.getIntroManager();
        // Closes the intro part that the manager reports.
        manager.closeIntro(manager.getIntro());
        return true;
    }

    /**
     * Only the download and manual pages can finish, so messages go to whichever of them is
     * current; on any other page the message is dropped.
     */
    void setErrorMessageForCurrentPage(String message)
    {
        IWizardPage page = getContainer().getCurrentPage();
        
        if (page instanceof DownloadLicensePage)
        {
            DownloadLicensePage downloadPage = (DownloadLicensePage)page;            
            downloadPage.setErrorMessage(message);
        }
        else if (page instanceof ManualInstallPage)
        {
            ManualInstallPage installPage = (ManualInstallPage)page;            
            installPage.setErrorMessage(message);
        }
    }
    
    /**
     * Logs an error status under the given plugin ID and then throws, so the catch in
     * performFinish shows the same message on the page; this method never returns normally.
     */
    private void logErrorAndThrowException(String message, Exception cause) throws Exception
    {
        SGPPPlugin.log(new Status(IStatus.ERROR, 
                "com.calvonex.arm_none_eabi.cdt.debug.core", 
                IStatus.ERROR, 
                message, 
                cause));
   
        throw new Exception(message, cause);
    }
    
    /**
     * Writes the license to target.lic in the checker's license directory, creating the directory
     * first; any failure becomes an Exception whose message performFinish displays.
     */
    private void installLicense(String text) throws Exception
    {
        File directory = new File(EclipseLicenseChecker.getLicenseDir());
        // mkdirs runs only when the path is not already a directory, and it also creates missing
        // parent directories.
        if (directory.isDirectory() == false && directory.mkdirs() == false)
        {
            logErrorAndThrowException("Could not create directory " 
                    + directory.getCanonicalPath(), null);
        }
        
        File file = new File(directory, "target.lic");
        FileWriter writer;
        try
        {
            // append false replaces any existing target.lic, so a new license always overwrites
            // the old one.
            writer = new FileWriter(file, false);
            writer.write(text);
            writer.close();
        }
        
        catch (IOException ex)
        {
            logErrorAndThrowException("Could not write license to file " 
                    + file.getCanonicalPath(), ex);
        }           
    }
 }
