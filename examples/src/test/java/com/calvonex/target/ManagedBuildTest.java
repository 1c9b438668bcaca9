package com.calvonex.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.IProjectBuildMacroSupplier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvonex.examples.BuildExample;
import com.calvonex.examples.HeadlessPlatform;
import com.calvonex.target.util.ProgramRunner;

/** Managed build, with the machine's gcc as the tool chain's command. */
public class ManagedBuildTest
{
    private static final String OPTION = "com.calvonex.arm_none_eabi.option.";
    private static int projects;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        HeadlessPlatform.start();
    }

    /** A new project with main.c and build info of the given project type, gcc as its tools' command. */
    private static IProject project(String projectType) throws Exception
    {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("managed" + ++projects);
        p.create(null);
        p.open(null);
        p.getFile("main.c").create(new ByteArrayInputStream("int main(void) { return 0; }\n".getBytes()), true, null);
        if (projectType != null)
            ManagedBuildManager.createBuildInfo(p, projectType);
        if (BuildExample.PROJECT_TYPE.equals(projectType))
            for (ITool tool : CSDebuggerUtils.getToolChain(p).getTools())
                ManagedBuildManager.setToolCommand(p, tool, "gcc");
        return p;
    }

    private static void set(IProject p, String option, String value) throws CoreException
    {
        for (IOption o : CSDebuggerUtils.getToolChain(p).getOptions())
            if (o.getId().equals(OPTION + option))
                ManagedBuildManager.setOption(p, o, value);
    }

    private static String line(IProject p, ITool tool, String output)
    {
        return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(), new String[0],
            "-o", "", output, new String[] { p.getFile("main.c").getLocation().toOSString() },
            tool.getCommandLinePattern()).getCommandLine();
    }

    private static ITool compiler(IProject p)
    {
        return CSDebuggerUtils.getToolChain(p).getTools()[0];
    }

    @Test
    public void makefilesMacroAndBoardFromTheRegistration() throws Exception
    {
        IProject p = project(BuildExample.PROJECT_TYPE);
        File sysroot = Files.createTempDirectory("sysroot").toFile().getCanonicalFile();
        set(p, "general.sysroot_on_target", sysroot.getPath());
        try
        {
            ManagedBuildManager.getMakefileGenerator(p).generateMakefiles(null);
            fail("makefiles generated without a license");
        }
        catch (CoreException e)
        {
            assertFalse(p.getFolder("Debug").exists());
        }
        SGPPPlugin.getDefault().setHasLicense(true);
        try
        {
            ManagedBuildManager.getMakefileGenerator(p).generateMakefiles(null);
        }
        finally
        {
            SGPPPlugin.getDefault().setHasLicense(false);
        }
        File dir = p.getFolder("Debug").getLocation().toFile();
        String makefile = new String(Files.readAllBytes(new File(dir, "makefile").toPath()));
        assertTrue(makefile, makefile.startsWith("# Automatically-generated file. Do not edit!"));
        assertFalse(makefile.contains("COMSPEC"));
        assertTrue(makefile, makefile.contains("\tgcc -c -g -O0 -o main.o ../main.c"));
        assertTrue(makefile, makefile.contains("-Wl,--dynamic-linker=" + sysroot));
        ProgramRunner.outputLines(new String[] { "make", "-C", dir.getPath() }, 30);
        assertTrue(new File(dir, p.getName() + ".elf").isFile());

        IProjectBuildMacroSupplier macros = ManagedBuildManager.getBuildMacroSupplier(p);
        assertEquals("arm-none-eabi", macros.getMacro("cs_target", null, null).getStringValue());
        assertNull(macros.getMacro("CS_TARGET", null, null));
        assertEquals("generic", CSDebuggerUtils.recommendedBoard(p));
        set(p, "debug.general.board", "myboard");
        assertEquals("myboard", CSDebuggerUtils.recommendedBoard(p));
    }

    @Test
    public void optionValuesGoOnTheCommandLineByType() throws Exception
    {
        IProject p = project(BuildExample.PROJECT_TYPE);
        assertEquals("gcc -v", CSDebuggerUtils.getLinkerCommand(p, "-v"));
        set(p, "target.cpu", OPTION + "target.cpu.cortex-m4");
        set(p, "target.nofp", "true");
        set(p, "linker.script", "link.ld");
        // float ABI: only with the FPU option on
        assertEquals("gcc -v -mcpu=cortex-m4+nofp -Tlink.ld", CSDebuggerUtils.getLinkerCommand(p, "-v"));
        set(p, "target.fpu", "true");
        assertEquals("gcc -v -mcpu=cortex-m4+nofp -mfpu=auto -mfloat-abi=hard -Tlink.ld",
            CSDebuggerUtils.getLinkerCommand(p, "-v"));
        set(p, "debugging", "false");
        set(p, "optimization", OPTION + "optimization.speed");
        assertEquals("gcc -c -mcpu=cortex-m4+nofp -mfpu=auto -mfloat-abi=hard -O2 -o main.o "
            + p.getFile("main.c").getLocation(), line(p, compiler(p), "main.o"));
    }

    @Test
    public void linkerProbesTheSysrootAndLogsAFailureOnce() throws Exception
    {
        IProject p = project(BuildExample.PROJECT_TYPE);
        ITool linker = CSDebuggerUtils.getLinkerTool(p);
        assertTrue(linker.getCommandLineGenerator() instanceof CommandLineGenerator);
        File sysroot = Files.createTempDirectory("sysroot").toFile().getCanonicalFile();
        set(p, "general.sysroot_on_target", sysroot + "/");
        assertEquals("gcc -v", CSDebuggerUtils.getLinkerCommand(p, "-v"));

        File elf = new File(sysroot, "a.elf");
        String link = line(p, linker, elf.getPath());
        String root = Pattern.quote(sysroot.getPath());
        assertTrue(link, Pattern.compile("gcc -Wl,-rpath=" + root + "(/[^ :]+):" + root + "/usr\\1 -Wl,--dynamic-linker="
            + root + "\\1/[^ /\0]+ -o .*").matcher(link).matches());
        ProgramRunner.outputLines(link, 30);
        assertTrue(elf.isFile());

        final List<String> logged = new ArrayList<String>();
        ILogListener listener = (status, plugin) -> {
            if (status.getMessage().startsWith("Could not determine sysroot layout"))
                logged.add(status.getMessage());
        };
        Platform.addLogListener(listener);
        try
        {
            ManagedBuildManager.setToolCommand(p, linker, "false");
            line(p, linker, elf.getPath());
            line(p, linker, elf.getPath());
            assertEquals(1, logged.size());
            ManagedBuildManager.setToolCommand(p, linker, "gcc");
            line(p, linker, elf.getPath());
            ManagedBuildManager.setToolCommand(p, linker, "false");
            line(p, linker, elf.getPath());
            assertEquals(2, logged.size());
        }
        finally
        {
            Platform.removeLogListener(listener);
        }
    }

    @Test(timeout = 20000)
    public void aProgramPastItsTimeoutIsGivenUp() throws Exception
    {
        // A timeout that ends before the program is even started
        try
        {
            ProgramRunner.outputLines(new String[] { "sleep", "5" }, 0);
            fail("no timeout");
        }
        catch (TimeoutException e)
        {
        }
    }

    @Test
    public void sysrootIsTheLinkersCanonicalDirectoryOrNull() throws Exception
    {
        IProject p = project(BuildExample.PROJECT_TYPE);
        ITool linker = CSDebuggerUtils.getLinkerTool(p);
        File sysroot = Files.createTempDirectory("sysroot").toFile().getCanonicalFile();
        new File(sysroot, "usr").mkdir();
        ManagedBuildManager.setToolCommand(p, linker, "gcc --sysroot=" + sysroot + "/usr/..");
        assertEquals(sysroot.getPath(), CSDebuggerUtils.determineSysrootLocation(p));
        ManagedBuildManager.setToolCommand(p, linker, "gcc --sysroot=" + sysroot + "/none");
        assertNull(CSDebuggerUtils.determineSysrootLocation(p));
        ManagedBuildManager.setToolCommand(p, linker, "gcc");
        assertNull(CSDebuggerUtils.determineSysrootLocation(p));
        ManagedBuildManager.setToolCommand(p, linker, "no-such-gcc");
        assertNull(CSDebuggerUtils.determineSysrootLocation(p));
    }

    @Test
    public void sysrootDetectableAndUsedOnlyWithAProjectType() throws Exception
    {
        String[] projects = { null, project(null).getName(), project("no.such.type").getName(),
            project(BuildExample.PROJECT_TYPE).getName() };
        boolean[] detectable = { false, false, false, true };
        for (int i = 0; i < projects.length; i++)
        {
            ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
                .getLaunchConfigurationType("org.eclipse.cdt.launch.applicationLaunchType").newInstance(null, "c" + i);
            config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projects[i]);
            assertEquals(projects[i], detectable[i], CSDebuggerUtils.isSysrootDetectable(config));
            assertTrue(projects[i], CSDebuggerUtils.usesSysroot(config));
        }
    }
}
