/*
 * Checks the rules the debugger pages and sessions share, on a headless platform started once for
 * the class. ServerConfiguration.parseValue reads hex, octal or decimal numbers with an optional K
 * or M multiplier, and getRangeEnd adds a size to a start address. getRomRanges pairs two list
 * attributes by index. The pre- and post-connect hooks of two debuggers post one MI command for
 * each non-blank line.
 */
package com.calvonex.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvonex.examples.DebugExample;
import com.calvonex.examples.HeadlessPlatform;

/** The rules the debugger pages and sessions rest on: address values, ROM ranges, command lines. */
public class DebugRulesTest
{
    @BeforeClass
    public static void up() throws Exception
    {
        HeadlessPlatform.start();
    }

    @Test
    public void parseValueAndRangeEnd()
    {
        // 0x10 is 16, and K multiplies by 1024, giving 16384.
        assertEquals(BigInteger.valueOf(16384), ServerConfiguration.parseValue("0x10K"));
        // A leading zero means octal: 010 is 8.
        assertEquals(BigInteger.valueOf(8), ServerConfiguration.parseValue("010"));
        assertEquals(BigInteger.ZERO, ServerConfiguration.parseValue("0"));
        // The lower-case m is accepted: 3 << 20 = 3145728.
        assertEquals(BigInteger.valueOf(3 << 20), ServerConfiguration.parseValue("3m"));
        assertEquals(BigInteger.valueOf(4096), ServerConfiguration.parseValue("4096"));
        // Each of these must throw NumberFormatException: empty, a bare 0x, a digit that is not
        // octal after a leading zero, an unknown suffix, and a suffix with no digits.
        for (String bad : new String[] { "", "0x", "08", "12Q", "K" })
            try
            {
                ServerConfiguration.parseValue(bad);
                fail(bad);
            }
            catch (NumberFormatException e)
            {
            }
        // The end is start plus size, written as upper-case hex: 0x1000 + 4096 = 0x2000, and
        // 0xFF00 + 0377 (255) = 0xFFFF.
        assertEquals("0x2000", ServerConfiguration.getRangeEnd("0x1000", "4K"));
        assertEquals("0xFFFF", ServerConfiguration.getRangeEnd("0xFF00", "0377"));
    }

    @Test
    public void romRangesPairStartsWithSizes() throws Exception
    {
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(DebuggerPagesTest.ID + "SimulatorDebugger");
        // A new configuration has neither list, so there are no ranges.
        assertNull(ServerConfiguration.getRomRanges(wc));
        wc.setAttribute(ServerConfiguration.ATTR_ROM_START_ADDRESSES, Arrays.asList("0x0", "0x8000"));
        wc.setAttribute(ServerConfiguration.ATTR_ROM_SIZES, Arrays.asList("1K", "2K"));
        assertEquals(Arrays.asList(Arrays.asList("0x0", "1K"), Arrays.asList("0x8000", "2K")),
            ServerConfiguration.getRomRanges(wc));
        wc.setAttribute(ServerConfiguration.ATTR_ROM_SIZES, Arrays.asList("1K"));
        // Lists of different lengths give null rather than a partial pairing.
        assertNull(ServerConfiguration.getRomRanges(wc));
    }

    @Test
    public void commandLinesSplitAtCrLfCrAndLf() throws Exception
    {
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(DebuggerPagesTest.ID + "SimulatorDebugger");
        // The separators are CRLF, CR and LF, with one blank line; four commands back means the
        // blank line and the trailing separator add nothing.
        wc.setAttribute(StartupSequenceTab.CSL_PRE_CONNECT_COMMANDS, "a\r\nb\rc\n\nd\r\n");
        wc.setAttribute(StartupSequenceTab.CSL_POST_CONNECT_COMMANDS, "");
        for (Connect d : new Connect[] {
            (c, s) -> { new CommonDebugger().preConnect(c, s); new CommonDebugger().postConnect(c, s); },
            (c, s) -> { new EmbeddedDebugger().preConnect(c, s); new EmbeddedDebugger().postConnect(c, s); } })
        {
            // A fresh session for each debugger, so only that debugger's posted commands are
            // counted.
            MISession session = new MISession(new CommandFactory("mi"));
            d.connect(wc, session);
            List<String> sent = new ArrayList<String>();
            for (Command command : session.getPostedCommands())
                sent.add(command.toString());
            assertEquals(Arrays.asList("a", "b", "c", "d"), sent);
        }
    }

    /**
     * A local interface, because the lambdas' calls throw checked exceptions.
     */
    interface Connect
    {
        void connect(ILaunchConfigurationWorkingCopy config, MISession session) throws Exception;
    }
}
