package com.calvonex.target.sprite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A backend or a device may have options
public class Option
{
	public String name;
	// A string to display next to the option name
	// By default it is the name with '-' and '_' as spaces and the first letter uppercase'd
	public String displayName;
	
	public static enum Type {INTEGER,STRING,FILE,CONFIG_FILE,BOOLEAN,ENUMERATED};
	
	// Creates a numeric option with the given range
	public Option(String _name, int _min, int _max)
	{
		name = _name;
		min = _min;
		max = _max;
		setDisplayName(name);
		fType = Type.INTEGER;
	}
	/**
	 * Boolean options made this way are mandatory. Options of every other type default to
	 * optional.
	 */
	public Option(String _name, Type t)
	{
		name = _name;
		fType = t;
		setDisplayName(name);
		if ( fType == Type.BOOLEAN )
			optional = false;
	}
	
	public int min;
	public int max;

	// If true, the option is optional. That is, whether or not to use this option
	// may be turned on or off. Boolean options created by name and type are mandatory
	public boolean optional = true;
	
	private void setDisplayName(String n)
	{
		if ( n.length()==0 )
			return;
		// Example: "bus_speed-max" becomes "Bus speed max".
		char[] chars = n.replace('-',' ').replace('_',' ').toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		displayName = new String(chars);
	}	
	
	/**
	 * Two options are equal when name and type match, and for integer options the range must match
	 * as well. The display name and the optional flag are not compared.
	 */
	public boolean equals(Object o)
	{
		if ( o instanceof Option)
		{
			Option other = (Option)o;
			// check name
			if ( !(name.equals(other.name)) )
				return false;
			// Check type
			if ( fType != other.fType )
				return false;
			// for numeric options, the range of values must be the same
			if ( fType==Type.INTEGER )
			{
				if ( min != other.min || max!=other.max )
					return false;
			}
			// All is good
			return true;			
		}
		return false;
	}
	// Equal options have equal names
	public int hashCode()
	{
		return name.hashCode();
	}
	public String toString()
	{
		if ( fType!=Type.INTEGER )
			return String.format("%s=%s%s",name,fType,enumValues==null?"":enumValues);
		return String.format("%s=<n:%d-%d>",name,min,max);
	}
	
	/**
	 * Accepts "name=<n:min-max>", "name=<n>", "name=< file>", "name=<config-file>" or
	 * "name=(a|b|c)". Anything else throws ParseError.
	 */
	public Option(String spec) throws Exception
	{
		int index = spec.indexOf("=");
		if ( index==-1 )
			throw new ParseError("ColdFire device option '%s' lacks the '=' sign",spec);
		// Left part is the option name
		name = spec.substring(0,index);
		// Right part is the option type
		String type = spec.substring(index+1);
		 
		// Numeric option?
		Matcher m = optionTypePattern.matcher(type);
		if ( m.matches() )
		{
			boolean correct = true;
			try
			{
				// The minimum stops at the first "-", so a negative minimum leaves an empty group
				// and the range is rejected.
				min = Integer.parseInt(m.group(1));
				max = Integer.parseInt(m.group(2));
			}
			catch (Exception e)
			{
				correct = false;
			}
			// The range must be non-empty and strictly increasing, so "<n:5-5>" is rejected.
			if ( !correct || min>=max )
				throw new ParseError("Invalid range for option '%s'", spec);
			fType = Type.INTEGER;
		}
		// N numeric option?
		else if ( type.equals("<n>") )
		{
			// An unbounded "<n>" accepts the full int range.
			min = Integer.MIN_VALUE;
			max = Integer.MAX_VALUE;
			fType = Type.INTEGER;
		}
		// File option
		else if ( type.equals("< file>") )
		{
		     fType = Type.FILE;
		}
		// Config File option
		else if ( type.equals("<config-file>") )
		{
		     fType = Type.CONFIG_FILE;
		}
		// Enumerated options?
		else if ( type.startsWith("(") )
		{
			int end = type.lastIndexOf(")");
			// The last ")" must be the final character. Example: "(a|b)x" is rejected.
			if ( end != type.length()-1 )
				throw new ParseError("Enumerated option type lacks closing parenthesis");
			// Split the type by the '|' which is quoted so that it is not
			// taken as a regex alternation
			String[] values = type.substring(1, end).split(Pattern.quote("|"));
			
			fType = Type.ENUMERATED;
			// Create a new array
			enumValues = new ArrayList<String>();
			// Get enumerated values
			for(String value : values)
				enumValues.add(value);				
		}
		// Don't know what it is...
		else
			throw new ParseError("ColdFire device option '%s' has wrong type '%s'",spec,type);
		
		setDisplayName(name);
	}

	public Type getType()
	{
		return fType;
	}

	// Not null only when fType==ENUMERATED, then this list contains all values
	public List<String> enumValues;
	
	private static final Pattern optionTypePattern = Pattern.compile("^<n:([^-]+)-(.*)>$");

	// Option's type
	public Type fType;

}
