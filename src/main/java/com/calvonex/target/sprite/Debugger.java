package com.calvonex.target.sprite;

import com.calvonex.target.LocalStubDebugger;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class Debugger extends LocalStubDebugger
{
	@Override
	protected void connectToTarget(Session session, ILaunchConfiguration configuration, boolean do_initial_load) throws Exception
	{
		// Read the vars from the configuration
		String url = configuration.getAttribute(ConfigurationConstants.CSL_SPRITE_FULL_URL, "");
		String configFile = configuration.getAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG_FILE, "");
		// Make sure they are not blank
		if ( url.length()!=0 && configFile.length()!=0 )
		{
			boolean verbose = false;
			try
			{
				verbose = configuration.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_VERBOSE_MODE, false);
			}
			catch (CoreException e) {}
			
			// Build the arg list: verbose/silent, optional initial load, url and config file
			String[] args = new String[do_initial_load ? 5 : 4 ];
			int i=0;
			// The program name is the target prefix followed by "-sprite".
			args[i++] = getTarget()+"-sprite";
			args[i++] = verbose ? "-v" : "-q";
			if ( do_initial_load )
			{
				args[i++] = "-a";
			}
			// Quote the URL and the config file
			args[i++] = "'" + url + "'";
			args[i++] = "'" + configFile + "'";
			
			
			super.connectToTarget(session,"remote",args);
		}
		else
		{
			throw new Exception("Debugger options not set");
		}
	}
}
