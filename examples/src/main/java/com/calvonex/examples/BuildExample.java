package com.calvonex.examples;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

import com.calvonex.target.CSDebuggerUtils;

/**
 * CDT's managed build part: makes a C project in the workspace with the plug-in's tool chain (project type
 * {@value #PROJECT_TYPE}), sets its tools' command (default arm-none-eabi-gcc; e.g. gcc) and, if given, the
 * sysroot option, then prints the linker's command lines, the detected sysroot, the recommended board and the
 * cs_target macro, and generates the makefiles (the plug-in checks its license first).
 * <pre>
 *   Example build [tool command [sysroot]]
 * </pre>
 */
public class BuildExample
{
    public static final String PROJECT_TYPE = "com.calvonex.arm_none_eabi.projectType.exe";

    /** Returns 0 when the makefiles were generated, 1 when not. */
    public static int run(String... args) throws Exception
    {
        // Reused when it already exists, and opened either way: files can't be created in a
        // project left closed by an earlier run.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("build-example");
        if (!project.exists())
            project.create(null);
        project.open(null);
        if (!project.getFile("main.c").exists())
            project.getFile("main.c").create(new ByteArrayInputStream(
                "int main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8)), true, null);
        // Created before the loops below, which go through the project's tool chain.
        IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project, PROJECT_TYPE);
        for (ITool tool : CSDebuggerUtils.getToolChain(project).getTools())
            ManagedBuildManager.setToolCommand(project, tool, args.length > 0 ? args[0] : null);
        for (IOption option : CSDebuggerUtils.getToolChain(project).getOptions())
            if (option.getId().contains("general.sysroot_on_target"))
                ManagedBuildManager.setOption(project, option, args.length > 1 ? args[1] : null);

        System.out.println("project: " + project.getLocation());
        System.out.println("linker command (-print-sysroot): " + CSDebuggerUtils.getLinkerCommand(project, "-print-sysroot"));
        ITool linker = CSDebuggerUtils.getLinkerTool(project);
        // Only a preview built from the linker's own pattern with sample values (flags -v, output
        // flag -o, no output prefix, output build-example.elf, input main.o). Nothing is run.
        System.out.println("link line: " + linker.getCommandLineGenerator().generateCommandLineInfo(linker,
            linker.getToolCommand(), new String[] { "-v" }, "-o", "", "build-example.elf",
            new String[] { "main.o" }, linker.getCommandLinePattern()).getCommandLine());
        System.out.println("detected sysroot: " + CSDebuggerUtils.determineSysrootLocation(project));
        System.out.println("recommended board: " + CSDebuggerUtils.recommendedBoard(project));
        IBuildMacro macro = ManagedBuildManager.getBuildMacroSupplier(project)
            .getMacro("cs_target", info.getManagedProject(), null);
        System.out.println("macro: " + macro.getName() + "=" + macro.getStringValue());
        try
        {
            IStatus status = ManagedBuildManager.getMakefileGenerator(project).generateMakefiles(null);
            // The makefile's path is read from the first child status's message, so the status
            // must carry at least one child.
            String makefile = status.getChildren()[0].getMessage();
            System.out.println("generated " + makefile + ":");
            System.out.print(new String(Files.readAllBytes(Paths.get(makefile)), StandardCharsets.UTF_8));
            return 0;
        }
        catch (CoreException e)
        {
            // The class comment notes the plug-in checks its license first, so without a license
            // its error ends up here.
            System.out.println("makefiles not generated: " + e.getStatus().getMessage());
            return 1;
        }
    }
}
