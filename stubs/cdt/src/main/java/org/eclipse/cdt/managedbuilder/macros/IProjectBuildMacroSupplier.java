/* Stand-in for CDT's IProjectBuildMacroSupplier (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;

public interface IProjectBuildMacroSupplier {
	IBuildMacro getMacro(String macroName, IManagedProject project, IBuildMacroProvider provider);

	IBuildMacro[] getMacros(IManagedProject project, IBuildMacroProvider provider);
}
