/*
 * Checks the sprite rules through the classes under test. DeviceManager turns a listing text into
 * Device objects with Option lists. Option and Backend parse specs, or throw ParseError with an
 * exact message. Property stores an option map as text and restores it. Configuration restores a
 * saved launch attribute against the current listing. The static helpers list a device's option
 * names in order and expect a ParseError with a given message.
 */
package com.calvonex.target.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.Test;

import com.calvonex.examples.DebugExample;
import com.calvonex.target.BehindLicense;
import com.calvonex.target.util.StringSerializer;

/** The rules the sprite page rests on: the sprite's listing, option specs, stored options, restore. */
public class SpriteRulesTest extends BehindLicense
{
    @Test
    public void listingGivesDevicesWithUrlAndBackendOptions() throws Exception
    {
        // The listing mixes \r\n and \n line ends. It holds a device line with no " - "
        // description ("nodash"), a second armip backend and a "bad" backend whose "(" is never
        // closed. Three devices are expected, so nodash is not counted as one.
        DeviceManager m = new DeviceManager("Sprite devices:\r\narmip: (port=<n:1-65535>) [script=< file>]\n"
            + "  armip://$host/ - Ethernet\n  nodash\narmip: [x=<n>]\n  two://a - Second\nbad: (y=<n>\n"
            + "  three://b - Third");
        List<Device> devices = m.getDevices();
        assertEquals(3, devices.size());
        Device d = devices.get(0);
        assertEquals("Ethernet", d.description);
        // host comes first, typed STRING, matching the $host in the device URL. port keeps its
        // 1-65535 range, and script, written "< file>" with a space, still parses as FILE.
        assertEquals(Arrays.asList(new Option("host", Option.Type.STRING), new Option("port", 1, 65535),
            new Option("script", Option.Type.FILE)), d.options);
        // Options inside parentheses come out required and those inside square brackets optional;
        // host from the URL is required too.
        assertFalse(d.options.get(0).optional || d.options.get(1).optional);
        assertTrue(d.options.get(2).optional);
        // a repeated backend: its devices join the backend before it; an ill-formed one: they get no options
        assertEquals(Arrays.asList("port", "script"), names(devices.get(1)));
        assertEquals(Arrays.asList(), names(devices.get(2)));
    }

    @Test
    public void optionSpecs() throws Exception
    {
        Option n = new Option("bus_speed-max=<n>");
        // Underscores and dashes in the name become spaces and only the first letter stays upper
        // case: "bus_speed-max" gives "Bus speed max".
        assertEquals("Bus speed max", n.displayName);
        // A bare <n> carries no range, so its lower bound is left at Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, n.min);
        assertEquals(Option.Type.CONFIG_FILE, new Option("c=<config-file>").getType());
        assertEquals(Arrays.asList("a", "b"), new Option("m=(a|b)").enumValues);
        parseError("speed", "ColdFire device option 'speed' lacks the '=' sign");
        // A range whose low and high bounds are equal, as in 5-5, is rejected as invalid.
        parseError("speed=<n:5-5>", "Invalid range for option 'speed=<n:5-5>'");
        // A negative low bound is not read as a range, so the whole "<n:-1-5>" is reported as a
        // wrong type instead.
        parseError("speed=<n:-1-5>", "ColdFire device option 'speed=<n:-1-5>' has wrong type '<n:-1-5>'");
        parseError("m=(a|b)x", "Enumerated option type lacks closing parenthesis");
        parseError("f=<file>", "ColdFire device option 'f=<file>' has wrong type '<file>'");
        // A backend spec needs a colon after its name, and every "(" or "[" must be closed; each
        // failure reports the whole spec.
        backendError("armip (port=<n>)", "Invalid backend specification 'armip (port=<n>)'");
        backendError("armip: (port=<n>", "Invalid backend specification 'armip: (port=<n>'");
        backendError("armip: [port=<n>", "Invalid backend specification 'armip: [port=<n>'");
        // Empty parentheses yield one option with an empty spec, which then fails on the missing
        // "=" sign.
        backendError("armip: ()", "ColdFire device option '' lacks the '=' sign");
    }

    @Test
    public void storedOptionsRoundTrip() throws Exception
    {
        Map<String, Property> map = new HashMap<String, Property>();
        map.put("speed", new Property("4000", false));
        // store turns the map into a string and restore reads it back; both the key set and
        // Property.equals must survive the trip.
        Map<String, Property> back = Property.restore(Property.store(map));
        assertEquals(map.keySet(), back.keySet());
        assertTrue(back.get("speed").equals(map.get("speed")));
        // Text that is not a stored map gives an empty map rather than an exception.
        assertTrue(Property.restore("not stored options").isEmpty());
    }

    @Test
    public void restoreKeepsASavedDeviceNoLongerListed() throws Exception
    {
        HashMap<String, HashMap<String, Property>> saved = new HashMap<String, HashMap<String, Property>>();
        saved.put("armip://$host/", new HashMap<String, Property>());
        saved.get("armip://$host/").put("port", new Property("2000"));
        saved.get("armip://$host/").put("gone", new Property("x"));
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(SpritePageTest.ID);
        // The attribute holds, in this order, the selected URL, a configuration name and the
        // per-device option maps, all written by StringSerializer.
        wc.setAttribute(ConfigurationConstants.CSL_SPRITE_CONFIG,
            new StringSerializer().write("usb://retired").write("mcb2300").write(saved).string());
        Configuration c = new Configuration("arm-none-eabi-sprite");
        c.restore(wc);
        assertEquals(-1, c.selectedDeviceIndex());
        assertEquals("usb://retired", c.fullURL());
        assertEquals(1, c.selectedConfigurationIndex());
        assertNull(c.error());
        // the listed device keeps the saved values of the options it still has
        assertEquals("2000", c.fAllOptions.get("armip://$host/").get("port").value);
        assertFalse(c.fAllOptions.get("armip://$host/").containsKey("gone"));
        // A sprite name with no obtainable device list yields this warning rather than an
        // exception.
        assertEquals("could not obtain device list.", new Configuration("no-such-sprite").warning());
        try
        {
            // A fresh Configuration has no value for the serial option its URL needs, so fullURL
            // throws with the message checked below.
            new Configuration("arm-none-eabi-sprite").fullURL();
            fail("URL without $serial");
        }
        catch (Exception e)
        {
            assertEquals("No value for option 'serial' provided", e.getMessage());
        }
    }

    static List<String> names(Device device)
    {
        // Names are copied in list order, so the assertions check both which options exist and
        // their order.
        String[] names = new String[device.options.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = device.options.get(i).name;
        return Arrays.asList(names);
    }

    static void parseError(String spec, String message) throws Exception
    {
        try
        {
            // fail throws an AssertionError, not a ParseError, so it escapes the catch and the
            // test fails whenever the spec parses.
            new Option(spec);
            fail(spec);
        }
        catch (ParseError e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    static void backendError(String spec, String message) throws Exception
    {
        try
        {
            // Same pattern as parseError, but for Backend specs.
            new Backend(spec);
            fail(spec);
        }
        catch (ParseError e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
