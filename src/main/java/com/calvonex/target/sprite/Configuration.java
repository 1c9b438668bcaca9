package com.calvonex.target.sprite;

import com.calvonex.target.SGPPPlugin;
import com.calvonex.target.util.ProgramRunner;
import com.calvonex.target.util.StringDeserializer;
import com.calvonex.target.util.StringSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class Configuration
{
	/**
	 * Each of the steps below fails on its own. A failure is logged and leaves at most one
	 * warning, so a partly populated configuration is still built.
	 */
	public Configuration(String command)
	{
		// Get the list of devices
		try
		{
			// Runs the command with "-i" to list devices; the 10 is passed through to
			// ProgramRunner.
			fDeviceManager = new DeviceManager(ProgramRunner.outputLines(new String[]{command,"-i"},10));
		}
		catch (Exception e)
		{
			fWarning = "could not obtain device list.";
			Status status = new Status(
					IStatus.ERROR,
					"com.calvonex.arm_none_eabi.cdt.debug.mi.ui",
					IStatus.ERROR,
					"Cannot get the list of ColdFire devices",
					e);				
			InternalPlatform.getDefault().log(status);			

			// Fall back to an empty device list
            fDeviceManager = new DeviceManager();
		}
		
		// Get the list of configs
		try
		{			
			// Runs the command with "-b"; only lines starting with "Configs: " contribute names.
			String[] lines = ProgramRunner.outputLines(new String[]{command,"-b"},10);
			for(String line:lines)
			{
				handleConfigListLine(line);
			}				
		}
		catch (Exception e)
		{
			if ( fWarning==null )
				fWarning = "could not obtain device list.";
			Status status = new Status(
					IStatus.ERROR,
					"com.calvonex.arm_none_eabi.cdt.debug.mi.ui",
					IStatus.ERROR,
					"Cannot get the list of ColdFire configs",
					e);				
			InternalPlatform.getDefault().log(status);			
		}
		
		// Select default device, if any
		if ( fDeviceManager.getDevices().size() > 0 )
		{
			fSelectedDeviceIndex = 0;
			fSelectedDeviceName = fDeviceManager.getDevices().get(0).description;
		}

		// A single available config is selected automatically, and with none or several the
		// selection stays empty.
		if ( fConfigs.size()==1 )
		{
			selectConfiguration(0,null);
		}
		
		// Generate the default options
		try
		{
			// Builds an option-value map for every device, keyed by device URL, plus the "" map
			// used when no predefined device is selected.
			cleanupOptions();
		}
		catch (Exception e)
		{
			if ( fWarning==null )
				fWarning = "failed to set default values";
			Status status = new Status(
					IStatus.ERROR,
					"com.calvonex.arm_none_eabi.cdt.debug.mi.ui",
					IStatus.ERROR,
					"failed to set default values",
					e);				
			InternalPlatform.getDefault().log(status);			
		}
		
	}

	/**
	 * Reads in the same order that store() writes: device URL, config name, then the option map.
	 * Any change to the order must be made in both places.
	 */
	public void restore(ILaunchConfiguration configuration) throws CoreException
	{
		// Restore all the data we may have
		try
		{
			String data = configuration.getAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG, "");
			StringDeserializer ds = new StringDeserializer(data);
			// Device url
			String deviceName = (String)ds.read();
			// A saved URL that no current device matches is kept as a custom device name, with
			// index -1.
			fSelectedDeviceIndex = -1;
			// Find this device in the list
			for(int i=0;i<fDeviceManager.getDevices().size();i++)
			{
				if ( fDeviceManager.getDevices().get(i).url.equals(deviceName) )
				{
					// Handle existing device
					fSelectedDeviceIndex = i;
					fSelectedDeviceName = fDeviceManager.getDevices().get(i).description;
					break;
				}
			}
			if ( fSelectedDeviceIndex==-1 )
			{
				// Handle custom device
				fSelectedDeviceName = deviceName;
			}

			// Configuration name
			String configName = (String)ds.read();
			fSelectedConfigurationIndex = -1;
			// Find the selected configuration as stated by configName
			for(int i=0;i<predefinedConfigurations().size();i++)
			{
				if ( predefinedConfigurations().get(i).equals(configName))
				{
					// Handle predefined name
					fSelectedConfigurationIndex = i;
					break;
				}
			}
			// The name is kept even when it matches no predefined config, which makes it a custom
			// config file path.
			fSelectedConfigurationName = configName;
			
			// Options
			fAllOptions = (HashMap<String, HashMap<String, Property>>)ds.read();

		}
		catch (IOException e)
		{
		}

		// Obtain the list of all temporary files used by this launch configuration, before
		// cleanupOptions adds the files it creates to it
	    fWorkspaceFiles = new ArrayList(configuration.getAttribute(ConfigurationConstants.CSL_SPRITE_WORKSPACE_FILES, new ArrayList()));
		try
		{
			// Runs again after restoring so that options saved for devices that no longer exist
			// are dropped and defaults are filled in for new ones.
			cleanupOptions();
		}
		catch (Exception e)
		{
			fWarning = "failed to set default values";
		}
	}
	
	public void storeTo(ILaunchConfigurationWorkingCopy configuration) throws Exception
	{
		// Update all the values we care about
        configuration.setAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG, store());
        // The expanded URL and the config name are stored as well, so the debugger reads them
        // directly instead of rebuilding this object.
        configuration.setAttribute(ConfigurationConstants.CSL_SPRITE_FULL_URL, fullURL());
        configuration.setAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG_FILE,selectedConfigurationName());
	    // Add the list of temporary workspace files
        configuration.setAttribute(ConfigurationConstants.CSL_SPRITE_WORKSPACE_FILES,fWorkspaceFiles);
	}

	/**
	 * Serialises the device, the config name and all option maps. Devices are written by URL, not
	 * by index, so the device list can change between sessions.
	 */
	private String store() throws IOException
	{
		StringSerializer serializer = new StringSerializer();

		// Store the device URL
		if ( fSelectedDeviceIndex != -1 )
		{
			// Store predefined device
			serializer.write(fDeviceManager.getDevices().get(fSelectedDeviceIndex).url);
		}
		else
		{
			serializer.write(fSelectedDeviceName);
		}
		
		// Store selected configuration by name, not by index
		serializer.write(fSelectedConfigurationName);
		
		// Store all values for all options
		serializer.write(fAllOptions);
		
        return serializer.string();
	}
	
	// Index of the selected device. If -1, means a custom device
	public List<Device> predefinedDevices()
	{
		return fDeviceManager.getDevices();
	}
	public int selectedDeviceIndex()
	{
		return fSelectedDeviceIndex;
	}
	public String selectedDevice()
	{
		return fSelectedDeviceName;
	}
	
	public void selectDevice(int index, String name)
	{
		fSelectedDeviceIndex = index;
		if ( index!=-1 )
			fSelectedDeviceName = predefinedDevices().get(index).description;
		else
			fSelectedDeviceName = name;
	}

	// Index of the selected config. If -1, means a custom config
	public List<String> predefinedConfigurations()
	{
		return fConfigs;
	}
	public int selectedConfigurationIndex()
	{
		return fSelectedConfigurationIndex;
	}
	public String selectedConfigurationName()
	{
		return fSelectedConfigurationName;
	}
	
	public void selectConfiguration(int index, String name)
	{
		fSelectedConfigurationIndex = index;
		if ( index!=-1 )
			fSelectedConfigurationName = predefinedConfigurations().get(index);
		else
			fSelectedConfigurationName = name;
	}
	
	public List<Option> options()
	{
		// Config-file options are hidden from the returned list. They are still filled in by
		// setDefaultOptionValues.
		if ( fSelectedDeviceIndex != -1 )
			return filterOptions(options(fDeviceManager.getDevices().get(fSelectedDeviceIndex)));
		else
			return filterOptions(options(null));		
	}
	
	protected List<Option> filterOptions(List<Option> original)
	{
		List<Option> result = new ArrayList<Option>();
		
		for(Option option: original)
		{
			if ( option.getType()!=Option.Type.CONFIG_FILE )
				result.add(option);
		}
		
		return result;
		
	}
	
	// Return list of current options
	protected List<Option> options(Device device)
	{
		List<Option> list = null;
		if ( device!=null )
			list = device.options;
		else
			list = new ArrayList<Option>();
		// Returns a shallow copy, so callers may add or remove entries without changing the
		// device's own list.
		return ((ArrayList<Option>)((ArrayList<Option>)(list)).clone());
	}
	
	// Return a reference to an option value
	public Property optionValue(Option option)
	{
		Device device = null;
					
		// Obtain list of options
		if ( fSelectedDeviceIndex != -1 )
			 device = predefinedDevices().get(fSelectedDeviceIndex);
					
		// Obtain map of option values
		HashMap<String,Property> map = null;
		
		if ( device!=null)
		{
			map =  fAllOptions.get(device.url);
		}
		else
		{
			map =  fAllOptions.get("");
		}
		
		return map.get(option.name);
	}
	
	public void setOptionEnabled(Option option, boolean enabled)
	{
		optionValue(option).enabled = enabled;
	}
	
	public void setOptionValue(Option option,String value)
	{
		optionValue(option).value = value;
	}
	
	private static final Pattern UrlOptionPattern = Pattern.compile("\\$([a-zA-Z0-9_]+)");

	// Replace all options in the URL with their current values
	public String fullURL() throws Exception
	{
		// A custom device name is used as the URL unchanged.
		if ( fSelectedDeviceIndex==-1 )
			return fSelectedDeviceName;
		
		// Find the selected device URL
		Device device = predefinedDevices().get(fSelectedDeviceIndex);
		String url = device.url;
		// Selected option values
		HashMap<String,Property> allValues =  fAllOptions.get(url);
		Set<String> usedOptions = new HashSet<String>();
		
		// Replace all url-embedded options with their values
		int from = 0;
		for(;;)
		{
			// The matcher is rebuilt on each pass because the URL changes after every replacement.
			Matcher m = UrlOptionPattern.matcher(url);
			if ( !m.find(from) )
				break;
			// Obtain the name of the option
			String name = m.group(1);
			// Obtain the value
			Property prop =  allValues.get(name);			
			String value = prop.value;
			if (value==null || value.length()==0 )
				throw new Exception(String.format("No value for option '%s' provided",name));
			// Replace...
			usedOptions.add(name);
			// The next pass searches after the value, so a "$word" inside a value is kept as it is.
			url = url.substring(0,m.start(0)) + value + url.substring(m.end(0));
			from = m.start(0) + value.length();
		}
		
		// For all remaining unused options, add them in the URL
		boolean first=true;
		for(Option option : options(device) )
		{
			if ( !usedOptions.contains(option.name) )
			{
				// Is the option enabled?
				if ( allValues.get(option.name).enabled==false)
					continue;
			
				// The first appended option starts the query with "?" and the rest are joined with
				// "&".
				if ( first )
					url += "?";
				else
					url += "&";
				first = false;
				url += option.name + "=" + allValues.get(option.name).value;				
			}
		}		
		
		
		return url;
	}
	
	/**
	 * Returns the first problem found, or null when the configuration can be launched. Disabled
	 * optional options are not checked.
	 */
	public String error()
	{
		// No device specified?
		if ( fSelectedDeviceName==null || fSelectedDeviceName.length()==0 )
			return "Device is not specified";
		// invalid config?
		if ( fSelectedConfigurationName==null || fSelectedConfigurationName.length()==0 )
			return "Config is not specified";
		// A custom config name is treated as a file path and must exist on disk.
		if ( fSelectedConfigurationIndex==-1 && !new File(fSelectedConfigurationName).exists() )
			return "Config file does not exist";
		// Incorrect option values?
		for(Option option : options() )
		{
			Property prop = optionValue(option);
			// Optional option?
			if ( option.optional )
			{
				// Optional, and enabled
				if ( prop.enabled )
				{
					if ( prop.value.length()==0 )
						return "Value for '" + option.name + "' not specified";
					else
						continue;
				}
				// Optional, but not enabled
				else
				{
					continue;
				}
			}
			
			// It is a mandatory option, value must exist
			if (prop.value.length()==0)
			{
					return "Value for '" + option.name + "' not specified";
			}
			
		}
		return null;
	}

	public String warning()
	{
		return fWarning;
	}
	
	private void cleanupOptions() throws Exception
	{
		// Traverse options for all devices
		for(Device device : fDeviceManager.getDevices() )
		{
			cleanupOptionsForDevice(device);
		}
		// Generic device
		cleanupOptionsForDevice(null);
	}
	
	/**
	 * Keeps the old values only for options the device still has, then fills in defaults for the
	 * rest. Example: old {a,x} against options {a,b} gives a kept and b defaulted.
	 */
	private void cleanupOptionsForDevice(Device device) throws Exception
	{
		// Obtain device URL
		String url = device==null?"":device.url;
		
		// This will be the new map of options
		HashMap<String,Property> optionValues = new HashMap<String,Property>();
	
		// Retrieve old options, if any
		HashMap<String,Property> oldValues =  fAllOptions.get(url);
		if ( oldValues!=null )
		{
			// We have old option values: use existing values for current device
			for(String optionName : oldValues.keySet() )
			{
				// Does the current device have this option?
				boolean valid = false;
				for(Option device_option: options(device))
				{
					if ( optionName.equals(device_option.name) )
					{
						valid = true;
						break;
					}
				}

				// Add the option to the map
				if (valid)
				{
					optionValues.put(optionName, oldValues.get(optionName));
				}

			}					
		}

		// Set the default values
		setDefaultOptionValues(options(device),optionValues);
		
		// Store the updated option values in the global map
		fAllOptions.put(url,optionValues);
	}

	/**
	 * Only missing keys get a type-based default: "" for string and file, "0" for integer, "false"
	 * for boolean, and the first listed value for enumerated. Optional options start disabled.
	 */
	private void setDefaultOptionValues(List<Option> options,HashMap<String,Property> values) throws Exception
	{
		// For all options
		for(Option option: options)
		{
			// If a value exists, do nothing
			if ( !values.containsKey(option.name) )
			{
				Property v = null;
	
				if ( option.getType() == Option.Type.STRING )
					v = new Property("");
				else if ( option.getType() == Option.Type.FILE)
					v = new Property("");					
				else if ( option.getType() == Option.Type.INTEGER )
					v = new Property("0");
				else if ( option.getType() == Option.Type.BOOLEAN)
					v = new Property("false");
				else if ( option.getType() == Option.Type.ENUMERATED)
					v = new Property(option.enumValues.get(0));

				// Do not enable optional values
				if ( option.optional )
					v.enabled = false;
					
				values.put(option.name, v);
			}
			
			// Put a special case
			if ( option.getType() == Option.Type.CONFIG_FILE )
			{
				// Add, only if there is no existing value
				// Do not touch configuration files
				if ( !values.containsKey(option.name) 
						||
					   values.get(option.name)==null 
					   ||
					   values.get(option.name).value==null
					   ||
					   values.get(option.name).value.equals("")
					   )
				{
					// Generate an empty temporary file in the workspace
					// and return its name
					String fileName = SGPPPlugin.getDefault().getWorkspaceFile();	
					Property v = new Property(fileName);
					fWorkspaceFiles.add(fileName);
					values.put(option.name, v);				
				}
			}
		}
	}
	
	/**
	 * Every whitespace-separated token after "Configs: " is added as a config name. Other lines
	 * are ignored.
	 */
	public void handleConfigListLine(String line)
	{
		// Check for the known preambles
		if (line.startsWith("Configs: ") )
		{
			String rest = line.substring("Configs: ".length());
			StringTokenizer tokens = new StringTokenizer(rest);
			while(tokens.hasMoreTokens())
			{
				fConfigs.add(tokens.nextToken());
			}
		}
	}
	
	// Launch configuration
	// Device
	int fSelectedDeviceIndex = -1;
	String fSelectedDeviceName = null;
	// Config
	List<String> fConfigs = new ArrayList<String>();
	int fSelectedConfigurationIndex = -1;
	String fSelectedConfigurationName;

	// The list of all devices
	DeviceManager fDeviceManager;
	// Potential warning to be returned by warning()
	private String fWarning;
	// The list of temporary files
	List fWorkspaceFiles = new ArrayList();
	
	// Option values. The key is URL describing a device. The value is a map
	// of all current values for all possible backend options
	HashMap<String,HashMap<String,Property>> fAllOptions = new HashMap<String,HashMap<String,Property>>(); 
	
}
