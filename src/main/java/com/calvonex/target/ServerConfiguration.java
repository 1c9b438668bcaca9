/*
 * Attribute keys and helpers for the memory ranges of a stub server configuration. getRomRanges
 * pairs the stored ROM start and size string lists into [start, size] lists. getRangeEnd adds the
 * two values using parseValue, which accepts decimal, 0x hex or leading-zero octal, with an
 * optional K or M suffix.
 */
package com.calvonex.target;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Configuration parameters that are used when connecting to a stub server
 */
public class ServerConfiguration
{
    // list of autoload files
    public static final String ATTR_AUTOLOAD = MIPlugin.getUniqueIdentifier()
	    + ".AUTOLOAD";

    // override ROM memory range
    public static final String ATTR_ROM_RANGE_OVERRIDE = MIPlugin
	    .getUniqueIdentifier()
	    + ".ROM_RANGE_OVERRIDE";

    /**
     * Parallel string lists: element i of the starts list and of the sizes list together describe
     * one range.
     */
    public static final String ATTR_ROM_START_ADDRESSES = MIPlugin
	    .getUniqueIdentifier()
	    + ".ROM_START_ADDRESSES";

    public static final String ATTR_ROM_SIZES = MIPlugin.getUniqueIdentifier()
	    + ".ROM_SIZES";

    /**
     * Returns null when either list is missing or their lengths differ; otherwise a list of
     * two-element [start, size] lists in stored order. An exception during iteration returns the
     * pairs built so far.
     */
    public static List getRomRanges(ILaunchConfiguration config)
    {
	List ranges = null;
	try
	{
	    List starts = config.getAttribute(
		    ServerConfiguration.ATTR_ROM_START_ADDRESSES,
		    (List) null);
	    List sizes = config.getAttribute(
		    ServerConfiguration.ATTR_ROM_SIZES, (List) null);

	    if (starts != null && sizes != null && starts.size() == sizes.size())
	    {
		ranges = new ArrayList();
		Iterator it1 = starts.iterator();
		Iterator it2 = sizes.iterator();
		while (it1.hasNext())
		{
		    String start = (String) it1.next();
		    String size = (String) it2.next();
		    ArrayList pair = new ArrayList();
		    pair.add(start);
		    pair.add(size);
		    ranges.add(pair);
		}
	    }
	}
	catch (Exception e)
	{
	}
	return ranges;
    }

    public static String getRangeEnd(String start, String size)
    {
	BigInteger bStart = parseValue(start);
	BigInteger bSize = parseValue(size);
	BigInteger bEnd = bStart.add(bSize);
	// Example: start "0x8000" and size "32K" give 32768 + 32768 = 65536, returned as "0x10000".
	return "0x" + bEnd.toString(16).toUpperCase();
    }

    public static BigInteger parseValue(String str)
    {
	BigInteger factor = BigInteger.valueOf(1);
	// The suffix is stripped before the base is chosen, so "0x10K" is hex 16 times 1024, which is
	// 16384.
	if (str.endsWith("M") || str.endsWith("m"))
	{
	    str = str.substring(0, str.length() - 1);
	    factor = BigInteger.valueOf(1024).multiply(
		    BigInteger.valueOf(1024));
	}
	else if (str.endsWith("K") || str.endsWith("k"))
	{
	    str = str.substring(0, str.length() - 1);
	    factor = BigInteger.valueOf(1024);
	}

	int base = 10;
	if (str.startsWith("0x"))
	{
	    base = 16;
	    str = str.substring(2);
	}
	else if (str.startsWith("0"))
	{
	    // Any other leading zero means octal, so "010" is 8 and "0" is octal zero; text that is
	    // not a number throws NumberFormatException from BigInteger.
	    base = 8;
	}

	BigInteger value = new BigInteger(str, base);
	return value.multiply(factor);
    }

}
