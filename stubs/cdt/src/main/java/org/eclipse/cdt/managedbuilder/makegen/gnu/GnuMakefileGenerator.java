/* Stand-in for CDT's GnuMakefileGenerator (CDT is not served by any registry): only what the plug-in calls,
 * and the host's set-up call. */
package org.eclipse.cdt.managedbuilder.makegen.gnu;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes one plain makefile into the configuration's folder of the project (e.g. Debug/makefile): the header,
 * a rule per C source at the top of the project with the compiler's command line, and the link rule with the
 * linker's; each command line comes from the tool's command line generator.
 */
public class GnuMakefileGenerator {

	protected static final String NEWLINE = System.getProperty("line.separator");

	private IProject project;
	private ManagedProject info;

	public void initialize(IProject project, IManagedBuildInfo info, IProgressMonitor monitor) {
		this.project = project;
		this.info = (ManagedProject) info;
	}

	protected StringBuffer addTopHeader() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("# Automatically-generated file. Do not edit!" + NEWLINE);
		buffer.append(NEWLINE);
		return buffer;
	}

	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException {
		ManagedProject.Configuration config = info.getConfiguration();
		ITool compiler = null, linker = null;
		for (ITool tool : config.getToolChain().getTools()) {
			if ("compiler".equals(tool.getToolKind()))
				compiler = tool;
			else if ("linker".equals(tool.getToolKind()))
				linker = tool;
		}
		String artifact = project.getName() + "." + config.getArtifactExtension();
		StringBuffer rules = new StringBuffer();
		StringBuffer objs = new StringBuffer();
		for (IResource r : project.members()) {
			if (r.getType() != IResource.FILE || !"c".equals(r.getFileExtension()))
				continue;
			String obj = r.getFullPath().removeFileExtension().lastSegment() + ".o";
			objs.append(" " + obj);
			rules.append(obj + ": ../" + r.getName() + NEWLINE);
			rules.append("\t" + commandLine(compiler, obj, "../" + r.getName()) + NEWLINE + NEWLINE);
		}
		StringBuffer buffer = addTopHeader();
		buffer.append("OBJS :=" + objs + NEWLINE + NEWLINE);
		buffer.append("all: " + artifact + NEWLINE + NEWLINE);
		buffer.append(artifact + ": $(OBJS)" + NEWLINE);
		buffer.append("\t" + commandLine(linker, artifact, "$(OBJS)") + NEWLINE + NEWLINE);
		buffer.append(rules);
		buffer.append("clean:" + NEWLINE + "\trm -f $(OBJS) " + artifact + NEWLINE);

		IFolder folder = project.getFolder(config.getName());
		if (!folder.exists())
			folder.create(true, true, null);
		IFile makefile = folder.getFile("makefile");
		ByteArrayInputStream in = new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8));
		if (makefile.exists())
			makefile.setContents(in, true, false, null);
		else
			makefile.create(in, true, null);
		MultiStatus status = new MultiStatus("org.eclipse.cdt", IStatus.OK, "Makefiles generated", null);
		status.add(new Status(IStatus.OK, "org.eclipse.cdt", makefile.getLocation().toOSString()));
		return status;
	}

	private static String commandLine(ITool tool, String output, String input) {
		try {
			return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(),
					tool.getToolCommandFlags(null, null), "-o", "", output, new String[] { input },
					tool.getCommandLinePattern()).getCommandLine();
		} catch (BuildException e) {
			throw new IllegalStateException(e);
		}
	}
}
