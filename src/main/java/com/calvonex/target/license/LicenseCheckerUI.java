/*
 * Checks the license through one shared checker and, when the check fails, turns the failure into
 * a message and opens a license wizard on the UI thread. checkLicense calls the checker; on a
 * FlexlmException it passes the failure to displayLicenseError and returns false.
 * displayLicenseError joins the failure messages, collects host IDs as strings, builds the wizard
 * with the same checker and license folder, and schedules a UIJob to show it. That method returns
 * once the job is scheduled, before the dialog opens.
 */
package com.calvonex.target.license;

import com.calvonex.target.ILicenseCheckerUI;
import com.calvonex.target.SGPPPlugin;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.HostId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class LicenseCheckerUI implements ILicenseCheckerUI {

	private EclipseLicenseChecker license_checker;
	
	public LicenseCheckerUI() {
		license_checker = new EclipseLicenseChecker();
	}
	
    /**
     * Displays an error about the failure to obtain a license
     * in the license wizard.
     * 
     * @param e the license failure to report.
     */
    public void displayLicenseError(FlexlmException e)  throws Exception 
    {
        String error = "";
        
        FlexlmException[] elist;
        // A list exception is flattened into its parts, and any other failure becomes a
        // one-element array, so one loop handles both.
        if (e instanceof FlexlmListException)
            elist = ((FlexlmListException) e).getExceptionList();
        else
        {
            elist = new FlexlmException[1];
            elist[0] = e;
        }
        
        // An empty list still yields a message, so the wizard never shows a blank error.
        if (elist.length == 0)
            error = "You do not have a valid license.";
        else
        {   
            for (int i = 0; i < elist.length; i++)
            {
                FlexlmException ex = elist[i];
                // Messages are joined by newlines with none leading: failures A and B give A, a
                // newline, then B.
                if (i != 0)
                    error += "\n";
                error += ex.getMessage();
            }
        }
        
        /* collect the host IDs to pass to the license wizard.
         */
        String[] macAddresses = null;
        try {
			HostId[] hosts = license_checker.getHostIDs();
            // An empty host array is treated like null, so the wizard gets null rather than an
            // empty array.
            if (hosts != null && hosts.length == 0)
                hosts = null;
			if (hosts != null) {
				macAddresses = new String[hosts.length];
				for (int i = 0; i < hosts.length; i++)
					macAddresses[i] = hosts[i].toString();
			}
		} catch (FlexlmException e1) {
			// A failure to read host IDs is only printed, and the wizard still opens with null
			// addresses.
			e1.printStackTrace();
		}
        
        final LicenseWizard wizard = new LicenseWizard("IA32 Windows", "ARM", "EABI",
        		macAddresses, EclipseLicenseChecker.getLicenseDir(), error, license_checker);
        
        // UIJob to run wizardDialog in UI thread
        UIJob job = new UIJob("Sourcery G++ Licensing") {
        	@Override
        	public IStatus runInUIThread(IProgressMonitor monitor) {
        		// The dialog and its shell are built here, inside the UIJob, because SWT widgets
        		// must be made on the UI thread.
        		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        		Shell shell = window.getShell();
        		WizardDialog wizardDialog = new WizardDialog(shell, wizard) {
        			@Override
        			protected void configureShell(Shell newShell)
        			{
        				super.configureShell(newShell);
        				
        				// The shell's own font sets the size in characters, 120 wide by 35 tall,
        				// so the dialog grows with the font; the GC is disposed once the metrics
        				// are read.
        				GC gc = new GC(newShell);
        				gc.setFont(newShell.getFont());
        				FontMetrics fontMetrics = gc.getFontMetrics();
        				gc.dispose();
        				newShell.setSize(convertWidthInCharsToPixels(fontMetrics, 120), 
        						convertHeightInCharsToPixels(fontMetrics, 35));
        			}
        		};
        		wizardDialog.open();
        		return Status.OK_STATUS;
        	}
        };
        // Scheduling returns at once, so the caller goes on before the user sees the wizard.
        job.schedule();
    }
	
	public boolean checkLicense(SGPPPlugin plugin) throws Exception {
		try {
			// Only FlexlmException is caught here; other exceptions from the check or from showing
			// the error reach the caller.
			license_checker.check();
		} catch (FlexlmException e) {
			displayLicenseError(e);
			return false;
		}
		return true;
	}

}
