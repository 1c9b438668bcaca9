/* Stand-in for CDT's ITool (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IBuildObject {
	IBuildObject getParent();

	String getToolKind();

	String getToolCommand();

	String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	IManagedCommandLineGenerator getCommandLineGenerator();

	String getCommandLinePattern();
}
