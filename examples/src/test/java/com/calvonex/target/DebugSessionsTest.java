/*
 * Starts a debug session for each debugger registered under DebuggerPagesTest.ID, with the license
 * set by BehindLicense, and compares the list DebugExample.debug returns against expected MI and
 * gdb commands. session builds its attributes with DebuggerPagesTest.attributes, and failure
 * expects the start to throw a CoreException. One test runs a shell script as ocdremote to show
 * the server's output is read after its ready line. Another turns the license off and restores it
 * in finally.
 */
package com.calvonex.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.GDBCDIDebugger2;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.junit.Test;

import com.calvonex.examples.DebugExample;

/** A debug session of each registered debugger, started on a configuration its page applied. */
public class DebugSessionsTest extends BehindLicense
{
    /**
     * Start-mode attribute key; "attach" and "core" are the values tried below.
     */
    static final String MODE = "org.eclipse.cdt.launch.DEBUGGER_START_MODE";

    static List<String> session(String debugger, Object... attributes) throws Exception
    {
        return DebugExample.debug(DebuggerPagesTest.ID + debugger, DebuggerPagesTest.attributes(attributes), null,
            false);
    }

    @Test
    public void commandsOfEachDebugger() throws Exception
    {
        // Pre-connect lines, split at the CRLF, come before -target-select and post-connect lines
        // after it; the ROM range 0x8000 + 64K (0x10000) becomes "mem 0x8000 0x18000 ro".
        assertEquals(Arrays.asList("set remotetimeout 10", "monitor reset", "monitor halt", "-target-select sim",
            "info target", "-target-download", "set mem inaccessible-by-default off", "del mem",
            "mem 0x8000 0x18000 ro", "set backtrace limit 100"),
            session("SimulatorDebugger", "PRE_CONNECT_COMMANDS", "monitor reset\r\nmonitor halt",
                "POST_CONNECT_COMMANDS", "info target", "ROM_RANGE_OVERRIDE", true,
                "ROM_START_ADDRESSES", Arrays.asList("0x8000"), "ROM_SIZES", Arrays.asList("64K")));
        // The Qemu processor attribute ends up in the -target-select line.
        assertEquals(Arrays.asList("set remotetimeout 10", "-target-select qemu cortex-m3", "-target-download",
            "set backtrace limit 100"), session("QemuDebugger", "CSL_QEMU_PROCESSOR", "cortex-m3"));
        // Host and port form board:2345; this list has no remotetimeout line, unlike the simulator
        // and Qemu lists.
        assertEquals(Arrays.asList("monitor halt", "-target-select remote board:2345", "info target",
            "-target-download", "set backtrace limit 100"), session("EmbeddedDebugger", "HOST", "board",
                "PORT", "2345", "PRE_CONNECT_COMMANDS", "monitor halt", "POST_CONNECT_COMMANDS", "info target"));
        // In attach mode there is no -target-download; the default target is localhost:10000.
        assertEquals(Arrays.asList("-target-select remote localhost:10000", "set backtrace limit 100"),
            session("EmbeddedDebugger", MODE, "attach"));
        // With automatic loading off, the download is dropped as well.
        assertEquals(Arrays.asList("-target-select remote localhost:10000", "set backtrace limit 100"),
            session("EmbeddedDebugger", "LOAD_AUTOMATICALLY", false));
        // A serial device replaces host:port, and turning translation on adds the two sysroot
        // settings before -target-select, with "/" as the target side.
        assertEquals(Arrays.asList("-gdb-set sysroot /opt/sysroot", "-gdb-set sysroot-on-target /",
            "-target-select remote /dev/ttyUSB0", "set backtrace limit 100"),
            session("ServerDebugger", "REMOTE_TCP", false, "DEV", "/dev/ttyUSB0",
                SolibBlock.SYSROOT_PATH_TRANSLATION, true, SolibBlock.SYSROOT_ON_HOST, "/opt/sysroot"));
        // The stub's relative path depends on the working directory, so the parent directory is
        // tried as well.
        File ocdremote = new File("stubs/ocdremote/ocdremote").getAbsoluteFile();
        if (!ocdremote.exists())
            ocdremote = new File("../stubs/ocdremote/ocdremote").getAbsoluteFile();
        List<String> commands = session("OcdremoteDebugger", "OCDREMOTE", ocdremote.getPath(),
            "PROCESSOR", "ARM7TDMI", "DEVICE", "RAVEN", "ADDRESS", "2");
        // The first entry reports the started server: processor goes to -c, port 10000 to -p,
        // device to -d, address to -a, plus -s 1.
        assertTrue(commands.get(0), commands.get(0).startsWith("started: ")
            && commands.get(0).endsWith("ocdremote -c ARM7TDMI -p 10000 -d RAVEN -a 2 -s 1"));
        assertEquals(Arrays.asList("-target-select remote localhost:10000", "-target-download",
            "set backtrace limit 100"), commands.subList(1, commands.size()));
    }

    @Test
    public void ocdremoteIsReadOnAfterItsReadyLine() throws Exception
    {
        File dir = Files.createTempDirectory("ocdremote").toFile();
        File server = new File(dir, "ocdremote"), done = new File(dir, "done");
        // The script prints the ready line, then a million zero bytes, then creates done, then
        // reads its input forever; done appears only if something consumes that megabyte.
        Files.writeString(server.toPath(), "#!/bin/sh\necho 'JTAG SDI server ready'\nhead -c 1000000 /dev/zero\n"
            + "touch " + done + "\nwhile read -r line; do :; done\n");
        server.setExecutable(true);
        ILaunchConfigurationWorkingCopy wc = DebugExample.newConfiguration(DebuggerPagesTest.ID + "OcdremoteDebugger");
        wc.setAttribute(OcdremoteDebugger.OCDREMOTE, server.getPath());
        // The session is created directly from the registered class, not through
        // DebugExample.debug.
        Launch launch = new Launch(wc, ILaunchManager.DEBUG_MODE, null);
        ((GDBCDIDebugger2) DebugExample.element(DebugExample.DEBUGGERS, "id", DebuggerPagesTest.ID + "OcdremoteDebugger")
            .createExecutableExtension("class")).createSession(launch, null, new NullProgressMonitor());
        try
        {
            // Its output after the ready line does not fill a pipe nobody reads
            for (int i = 0; i < 100 && !done.exists(); i++)
                Thread.sleep(100);
            assertTrue(done.exists());
        }
        finally
        {
            // In finally, so the launch is terminated even when the wait runs out.
            launch.terminate();
        }
    }

    @Test
    public void coreModeIsRefused() throws Exception
    {
        // Each debugger refuses core mode with its own message.
        assertEquals("Core mode is not supported", failure("SimulatorDebugger", MODE, "core").getMessage());
        assertEquals("GDBServer does not support core files",
            failure("EmbeddedDebugger", MODE, "core").getMessage());
    }

    @Test
    public void withoutLicenseThePageOrTheSessionFails() throws Exception
    {
        // Turned back on in finally, because BehindLicense resets the license only after the whole
        // class.
        SGPPPlugin.getDefault().setHasLicense(false);
        try
        {
            for (String debugger : new String[] { "SimulatorDebugger", "EmbeddedDebugger" })
            {
                Throwable t = failure(debugger);
                // The error may come from the page or from the session, so the search walks
                // causes, or a CoreException's status exception, down to the one that mentions the
                // license.
                while (!(t instanceof CoreException && t.getMessage().contains("license")))
                    t = t.getCause() != null ? t.getCause() : ((CoreException) t).getStatus().getException();
                assertEquals("No " + SGPPPlugin.productName + " license available", t.getMessage());
            }
        }
        finally
        {
            SGPPPlugin.getDefault().setHasLicense(true);
        }
    }

    /**
     * Any exception other than CoreException propagates, and a session that starts fails the test.
     */
    static CoreException failure(String debugger, Object... attributes) throws Exception
    {
        try
        {
            session(debugger, attributes);
        }
        catch (CoreException e)
        {
            return e;
        }
        fail(debugger + " started");
        // Only satisfies the compiler, since fail throws.
        return null;
    }
}
