/*
 * Checks what the plug-in does when its bundle starts. Files in the state location that
 * config_files.txt lists but no saved launch configuration refers to are deleted and dropped from
 * the list, and with no license installed the license check fails. The test builds that state,
 * then restarts the bundle so the start-up code runs again against it.
 */
package com.calvonex.target;

import static org.junit.Assert.*;

import com.calvonex.examples.HeadlessPlatform;
import com.calvonex.target.sprite.ConfigurationConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The plug-in's start as the platform runs it. */
public class PluginStartTest
{
    @BeforeClass
    public static void platform() throws Exception
    {
        HeadlessPlatform.start();
    }

    @Test
    public void startDeletesUnusedConfigFilesAndChecksTheLicense() throws Exception
    {
        File state = SGPPPlugin.getDefault().getStateLocation().toFile();
        File used = File.createTempFile("sprite_config_", "", state);
        File stale = File.createTempFile("sprite_config_", "", state);
        File list = new File(state, "config_files.txt");
        // The list holds both paths, but only the first is referenced below, so the restart has to
        // tell them apart through the launch configurations.
        Files.write(list.toPath(), Arrays.asList(used.getPath(), stale.getPath()));
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType("org.eclipse.cdt.launch.applicationLaunchType")
            .newInstance(null, "uses-config-file");
        wc.setAttribute(ConfigurationConstants.CSL_SPRITE_WORKSPACE_FILES, Arrays.asList(used.getPath()));
        // doSave stores the working copy as a real configuration, and only stored configurations
        // are among the launch manager's configurations that the restart can see.
        wc.doSave();

        Bundle bundle = Platform.getBundle(HeadlessPlatform.PLUGIN);
        // Transient stop and start leave the bundle's persistent autostart setting unchanged for
        // later tests.
        bundle.stop(Bundle.STOP_TRANSIENT);
        bundle.start(Bundle.START_TRANSIENT);

        assertTrue(used.exists());
        assertFalse(stale.exists());
        assertEquals(Arrays.asList(used.getPath()), Files.readAllLines(list.toPath()));
        assertFalse(SGPPPlugin.getDefault().hasLicense());
        try
        {
            SGPPPlugin.getDefault().checkLicense();
            fail("license check passed");
        }
        catch (org.eclipse.core.runtime.CoreException e)
        {
            // A failed check surfaces as a CoreException whose message mentions the license, not
            // as a false return.
            assertTrue(e.getMessage().contains("license"));
        }
    }
}
