package com.calvonex.target.sprite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// Connector backend description
public class Backend
{
	public String name;
	/**
	 * Parses "name: (a=t&b=t) [c=t&d=t]", where the parenthesised group holds mandatory options
	 * and the bracketed group holds optional ones. Either group may be absent, and the
	 * parenthesised group must come first to be recognised.
	 */
	public Backend(String spec) throws Exception
	{
		int colon = spec.indexOf(':');
		// colon must be present
		if ( colon== -1)
			parseError(spec);
		// name is not optional
		name = spec.substring(0, colon);
		String rest = spec.substring(colon+1).trim();
		// Are there any mandatory options?
		if ( rest.startsWith("(") )
		{
			int end = rest.indexOf(')');
			if ( end==-1 )
				parseError(spec);
			// Each "&"-separated piece must be "name=type", otherwise Option throws ParseError.
			// Empty parentheses yield one empty piece, which then fails for lack of "=".
			for (String str: rest.substring(1,end).split("&") )
			{
				Option newOption = new Option(str);
				newOption.optional = false;
				options.add(newOption);
			}
			rest = rest.substring(end+1).trim();
		}
		// Next comes the optional part
		if ( rest.startsWith("[") )
		{
			int end = rest.indexOf(']');
			if ( end==-1 )
				parseError(spec);
			for (String str: rest.substring(1,end).split("&") )
			{
				options.add(new Option(str));
			}
			rest.substring(end).trim();
		}
	}
	// Options, both mandatory and optional
	public List<Option> options = new ArrayList<Option>();
	
	private static final Pattern optionsPattern = Pattern.compile("^([a-zA-Z0-9]+): \\[([^]]*)\\].*$");
	
	/**
	 * Always throws, so callers can treat a call to it as ending the parse.
	 */
	private void parseError(String msg) throws ParseError
	{
		throw new ParseError("Invalid backend specification '%s'",msg);
	}		
}
