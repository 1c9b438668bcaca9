package com.calvonex.target.sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device
{
	public String url;
	public String description;
	
	/**
	 * Parses "  url - description". Each "$name" in the URL becomes a mandatory string option, and
	 * the options of the current backend follow it.
	 */
	public Device(String line,Backend backend) throws Exception
	{
		Matcher m = deviceLinePattern.matcher(line);
		if ( m.matches() )
		{					
			// Get the device URL
			url = m.group(1);
			// Get device description
			description= m.group(2);
			
			// Generate options
			// Any option in the URL ($name) becomes implicitly
			// a mandatory option of type string
			Matcher mUrl = UrlOptionPattern.matcher(url);
			while(mUrl.find())
			{
				Option newOption = new Option(mUrl.group(1),Option.Type.STRING);
				newOption.optional = false;
				options.add(newOption);
			}
			
			// A device listed before any backend line has only its URL options.
			if ( backend!=null )
				this.options.addAll(backend.options);
			// Build the name-to-option mapping
			for (Option option : options)
			{
				// When names repeat, the later option replaces the earlier one in the map, while
				// the list keeps both.
				optionsMap.put(option.name, option);
			}
		
		}
		else
		{
			throw new ParseError("Wrong device description '%s'",line);
		}				
	}
	public ArrayList<Option> options = new ArrayList<Option>();
	public HashMap<String,Option> optionsMap = new HashMap<String,Option>();

	/**
	 * The URL runs up to the first space, and everything after the dash is the description.
	 */
	private static final Pattern deviceLinePattern = Pattern.compile("^[ ]*([^ ]+) *- *(.*)$");
	private static final Pattern UrlOptionPattern = Pattern.compile("\\$([a-zA-Z0-9_]+)");
}
