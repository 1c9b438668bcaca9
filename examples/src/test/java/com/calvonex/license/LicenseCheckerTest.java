/*
 * Runs the license checker as its own JVM process, with this test's class path and three
 * arguments, then checks its output: a host-ID header, a hex entry for each six-byte non-loopback
 * hardware address, and the arguments echoed back.
 */
package com.calvonex.license;

import static org.junit.Assert.*;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** The license checker's command line, run as a user runs it. */
public class LicenseCheckerTest
{
    @Test
    public void printsHostIdsThenTheRefusal() throws Exception
    {
        File dir = Files.createTempDirectory("lic").toFile();
        // Errors are merged into the output, so the assertions see both streams.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), LicenseChecker.class.getName(), "ide_ARM_EABI", "20080926",
            dir.getPath()).redirectErrorStream(true).start();
        // The output is read to the end before waiting, so a full pipe cannot stall the child
        // process.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.startsWith("Your Host IDs are:\n"));
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            byte[] mac = ni.getHardwareAddress();
            // Only six-byte, non-loopback addresses must appear in the output.
            if (mac == null || mac.length != 6 || ni.isLoopback())
                continue;
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two hex digits with no separator, e.g. 0x0a, 0xff gives "0aff".
            // The output is lowercased before the check, so case does not matter.
            for (byte b : mac)
                hex.append(String.format("%02x", b));
            assertTrue(out, out.toLowerCase().contains(hex));
        }
        assertTrue(out, out.contains("ide_ARM_EABI") && out.contains(dir.getPath()));
    }
}
