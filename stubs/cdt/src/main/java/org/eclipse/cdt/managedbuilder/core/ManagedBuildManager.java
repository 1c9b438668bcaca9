/* Stand-in for CDT's ManagedBuildManager (CDT is not served by any registry): only what the plug-in calls,
 * and the host's few calls that give a project its build settings. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.macros.IProjectBuildMacroSupplier;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;

/**
 * A project has build info once a project type is set for it (a persistent property); the info is built from
 * the org.eclipse.cdt.managedbuilder.core.buildDefinitions registration and kept per project.
 */
public class ManagedBuildManager {

	public static final String EXTENSION_POINT = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

	private static final QualifiedName PROJECT_TYPE = new QualifiedName(ManagedProject.QUALIFIER, "projectType");

	private static final Map<IProject, ManagedProject> infos = new HashMap<IProject, ManagedProject>();

	public static boolean canGetBuildInfo(IResource resource) {
		return getBuildInfo(resource) != null;
	}

	public static synchronized IManagedBuildInfo getBuildInfo(IResource resource) {
		// Files and folders give null here; CDT returns their project's build info.
		if (!(resource instanceof IProject) || !resource.isAccessible())
			return null;
		IProject project = (IProject) resource;
		try {
			// Kept in persistent project properties here; CDT keeps managed build settings in the
			// project's .cproject file.
			String typeId = project.getPersistentProperty(PROJECT_TYPE);
			if (typeId == null)
				return null;
			ManagedProject info = infos.get(project);
			if (info == null || !typeId.equals(info.getId())) {
				info = new ManagedProject(project, projectType(typeId));
				infos.put(project, info);
			}
			return info;
		} catch (CoreException e) {
			return null;
		}
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return cfgDes instanceof IConfiguration ? (IConfiguration) cfgDes : null;
	}

	/** Gives the project build settings of the registered project type (an unregistered id gives none). */
	public static IManagedBuildInfo createBuildInfo(IProject project, String projectTypeId) throws CoreException {
		project.setPersistentProperty(PROJECT_TYPE, projectTypeId);
		return getBuildInfo(project);
	}

	/** Sets an option's value (null: the registered one) for the project. */
	public static void setOption(IProject project, IOption option, String value) throws CoreException {
		project.setPersistentProperty(new QualifiedName(ManagedProject.QUALIFIER, option.getId()), value);
	}

	/** Sets a tool's command (null: the registered one) for the project. */
	public static void setToolCommand(IProject project, ITool tool, String command) throws CoreException {
		project.setPersistentProperty(new QualifiedName(ManagedProject.QUALIFIER, tool.getId()), command);
	}

	/** The project type's macro supplier, made from the registered class. */
	public static IProjectBuildMacroSupplier getBuildMacroSupplier(IProject project) throws CoreException {
		ManagedProject info = (ManagedProject) getBuildInfo(project);
		return (IProjectBuildMacroSupplier) info.getProjectTypeElement().createExecutableExtension("projectMacroSupplier");
	}

	/** The tool chain builder's makefile generator, made from the registered class and set up for the project. */
	public static GnuMakefileGenerator getMakefileGenerator(IProject project) throws CoreException {
		ManagedProject info = (ManagedProject) getBuildInfo(project);
		IConfigurationElement builder = ((ManagedProject.ToolChain) info.getConfiguration().getToolChain())
				.getElement().getChildren("builder")[0];
		GnuMakefileGenerator generator = (GnuMakefileGenerator) builder.createExecutableExtension("buildfileGenerator");
		generator.initialize(project, info, null);
		return generator;
	}

	private static IConfigurationElement projectType(String id) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
			if ("projectType".equals(e.getName()) && id.equals(e.getAttribute("id")))
				return e;
		return null;
	}
}
