/* Stand-in for CDT's IToolChain (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IBuildObject {
	IConfiguration getParent();

	IOption[] getOptions();

	ITool[] getTools();
}
