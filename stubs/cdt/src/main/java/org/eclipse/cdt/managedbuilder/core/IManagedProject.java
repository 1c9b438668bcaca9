/* Stand-in for CDT's IManagedProject (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject extends IBuildObject {
	IProjectType getProjectType();

	boolean usesSysroot();
}
