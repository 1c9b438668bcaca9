/*
 * ARM variant of the sprite settings page that adds ULINK-specific handling when the configured
 * URL starts with "ulink:". For such targets it drops the option named "config" and adds two
 * buttons. Each button runs an external "<target>-sprite" process with the URL plus
 * "&config=debug" or "&config=flash". The process runs inside the launch dialog's forked,
 * cancelable progress runnable. A helper thread waits for the process to exit while the runnable
 * polls for cancellation every 100 ms. While this runs, ulinkDialogOpen makes isValid return
 * false, which keeps the dialog's launch-related buttons disabled.
 */
package com.calvonex.target.arm;

import com.calvonex.target.sprite.Option;
import com.calvonex.target.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class Page extends com.calvonex.target.sprite.Page
{
	private Button jtagPropertiesButton;
	private Button flashPropertiesButton;
	
	/**
	 * True only while configure is running the runnable.
	 */
	private boolean ulinkDialogOpen = false;
	
	public Page() throws CoreException 
	{
		super();
	}

	@Override
	protected String optionsTabTitle() {
		return "ARM Settings";
	}
	
	@Override
	protected void updateUI_3_1_createOptionControls(List<Option> options)
	{
		// If fullURL throws, target stays empty and the non-ULINK path builds the default
		// controls.
		String target = ""; 
		try {
			target = fConfiguration.fullURL(); 
		} catch (Exception e) {
		}
		if ( ! target.startsWith("ulink:") ) {
			super.updateUI_3_1_createOptionControls(options);
			return;
		}
		// The four extra controls are added to fOptionControls alongside the controls the
		// superclass creates.
		super.updateUI_3_1_createOptionControls(filterOptions(options));
		
		final Label label = new Label(fMainComposite,SWT.LEFT);
		label.setText("ULINK JTAG properties");
		
		jtagPropertiesButton = new Button(fMainComposite,SWT.PUSH);
		jtagPropertiesButton.setText("Configure...");
		jtagPropertiesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				configure("debug","Configuring ULINK JTAG properties");
			}
		});
		
		final Label label2 = new Label(fMainComposite,SWT.LEFT);
		label2.setText("ULINK Flash properties");		
		
		flashPropertiesButton = new Button(fMainComposite,SWT.PUSH);
		flashPropertiesButton.setText("Configure...");
		flashPropertiesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				configure("flash","Configuring ULINK Flash properties");
			}
		});
		fOptionControls.add( label ); 
		fOptionControls.add( jtagPropertiesButton ); 
		
		fOptionControls.add( label2 ); 
		fOptionControls.add( flashPropertiesButton ); 
	}	
	
	/**
	 * Returns a new list and leaves the input unchanged; every option named "config" is removed,
	 * so [speed, config, port] becomes [speed, port].
	 */
	private List<Option> filterOptions(List<Option> options) 
	{
		final List<Option> result = new ArrayList<Option>();
		for (Option option : options) 
		{
			if ( ! option.name.equals("config" ) ) {
				result.add(option );
			}
		}
		return result;
	}
	
    @Override
	protected void updateUI_4_optionValues(List<Option> options) throws Exception
    {
    	// Filters unconditionally, unlike control creation, which filters only for "ulink:"
    	// targets.
    	super.updateUI_4_optionValues( filterOptions( options ) );
    }

	@SuppressWarnings("deprecation")
	private void configure(String what, String statusMessage) 
	{
		final ILaunchConfigurationDialog launchConfigurationDialog = getLaunchConfigurationDialog();		
		final IRunnableWithProgress runnable  = new Runner(what,statusMessage);
		try 
		{
			// Disabling the buttons, setting the flag and refreshing the dialog means isValid
			// reports false during the run; the finally block undoes all three whatever the
			// outcome.
			jtagPropertiesButton.setEnabled(false);
			flashPropertiesButton.setEnabled(false);
			
			ulinkDialogOpen = true;
			updateLaunchConfigurationDialog(); // update dialog buttons
			// Forked and cancelable; an InterruptedException from a cancelled run is ignored.
			launchConfigurationDialog.run(true,true,runnable);
		} 
		catch (InvocationTargetException e) 
		{
			Logger.log("Cannot configure",e);
        } 
		catch (InterruptedException e) 
		{
        } 
		finally 
		{
			jtagPropertiesButton.setEnabled(true);
			flashPropertiesButton.setEnabled(true);
			
			ulinkDialogOpen = false;
			updateLaunchConfigurationDialog(); // update dialog buttons
		}
	}

	class Runner implements IRunnableWithProgress 
	{
		private String what;
		private String statusMessage;
		
		public Runner(String what,String statusMessage) 
		{
			this.what = what;
			this.statusMessage = statusMessage;
		}

		@Override
		public void run(final IProgressMonitor monitor) 
		{
			// The total is unknown because the external process gives no progress.
			monitor.beginTask( statusMessage , IProgressMonitor.UNKNOWN );
			final IStatus status = runReally(monitor);
			// A null status means success, so no dialog is shown.
			if ( status != null ) {
				// Any failure status is shown to the user once the runnable is done, on the UI
				// thread, since the runnable is forked.
				getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						ErrorDialog.openError(getShell()  ,"Could not configure" , "Could not configure" , status);
					}
				});
			}
			monitor.done();
		}
		
		public IStatus runReally(IProgressMonitor progressMonitor) {
			
		    String fullURL;
			try 
			{
				fullURL = fConfiguration.fullURL();
			} catch(Exception e) {
				return Logger.log("Cannot configure arm sprite's "+what,e);
			}

            // With what = "flash", the suffix "&config=flash" is appended; the program name is the
            // target plus "-sprite", so target "arm" would run "arm-sprite".
            String configURL = fullURL+"&config="+what;
			final String[] command = new String[] { getTarget()+"-sprite",configURL};
			
			try 
			{
				final String msg = "Trying to configure "+what+" : "+getTarget()+"-sprite"+" "+configURL;
				Logger.log(msg);
				// Its output is not read, so it is discarded rather than left to fill a pipe.
				final Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				
				// Waits for the process on its own thread so the runnable can keep checking for
				// cancellation; on interrupt it marks itself terminated and destroys the process.
				final class ProcessRunner implements Runnable {
					
					public int status;
					public boolean terminated=false;
					
					@Override
					public void run() {
						try {
							status = process.waitFor();
						} 
						catch (InterruptedException e) 
						{
							terminated = true;
							process.destroy();
						}
					}
				}
				
				final ProcessRunner runner = new ProcessRunner();
				Thread t = new Thread( runner );
				t.start();
				// Joins in 100 ms steps; on cancel it interrupts the waiter and joins it fully, so
				// status and terminated are visible once the loop ends.
				while(true) 
				{
					t.join(100);
					if ( ! t.isAlive() ) {
						break;
					}
					
					if ( progressMonitor.isCanceled() ) {
						t.interrupt();
						t.join();
						break;
					}
				}
				
				// A cancelled run returns null without an error, while a nonzero exit code yields
				// an error status.
				if ( ! runner.terminated ) 
				{
					Logger.log("Status = "+runner.status);
					if ( runner.status != 0 )  {
						return Logger.log("Error running sprite for configuration");
					}
				}
				
				// all good...
				return null;
			} 
			catch(final Throwable e) {
				// Any failure to start or wait on the process becomes a logged error status.
				return Logger.log("Cannot run sprite for configuration of "+what,e);
			} 
		}
	}
	
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		if ( ! super.isValid(config) ) {
			return false;
		}
		// A running ULINK configuration makes the page invalid even if the superclass accepts it.
		if (ulinkDialogOpen) {
			return false;
		} 
		return true;
	}
}
