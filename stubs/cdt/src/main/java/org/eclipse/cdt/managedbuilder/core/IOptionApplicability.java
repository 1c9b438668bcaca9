/* Stand-in for CDT's IOptionApplicability (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionApplicability {
	boolean isOptionUsedInCommandLine(IBuildObject configuration, IBuildObject holder, IOption option);
}
