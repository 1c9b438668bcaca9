package com.calvonex.target.sprite;

import com.calvonex.target.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceManager
{
	
	public List<Device> getDevices()
	{
		return fDevices;
	}
	
	public DeviceManager()
	{
	}
	
	// Create an initial list of all devices
	public DeviceManager(String[] lines) throws Exception
	{		
		// For all possible lines
		for(String line: lines)
		{
			if ( line.startsWith(" ") )
			{
				try
				{
					fDevices.add(new Device(line,fCurrentBackend));		
				}
				// ignore ill-formed devices
				catch (Exception e)
				{
					Logger.log("Invalid device description", e);
				}
			}
			// Matches?
			else
			{
				Matcher m = backendMessage.matcher(line);
				if ( !m.matches() )
					continue;
				// Got some sensible backend description
				String name = m.group(1);
				// Check if there is no backend with such a name
				if ( fSeenBackends.add(name) )
				{
					// There is no such backend: new backend	
					try
					{
						// If parsing fails, the following devices get no backend options, and a
						// later line may still describe this backend.
						fCurrentBackend = new Backend(line);		
					}
					// ignore ill-formed backends
					catch (Exception e)
					{
						Logger.log("Invalid backend description", e);
						fCurrentBackend = null;
						fSeenBackends.remove(name);
					}
				}
				// This backend has already been seen - this must be an error
				else
				{
					Logger.log("Sprite reported error: " + line);
				}
			}
		}
	}
		
	public DeviceManager(String str) throws Exception
	{
		// Splits on any run of CR and LF characters, so blank lines never reach the loop.
		this(str.split("[\\n\\r]+"));
	}
	
	private static final Pattern backendMessage = Pattern.compile("([a-zA-Z0-9]+): (.*)");
	
	List<Device> fDevices = new ArrayList<Device>();
	// Set of already-seen backends
	Set<String> fSeenBackends = new HashSet<String>();
	
	Backend fCurrentBackend = null;
}
