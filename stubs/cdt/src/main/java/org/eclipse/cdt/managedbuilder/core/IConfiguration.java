/* Stand-in for CDT's IConfiguration (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration extends IBuildObject {
	IToolChain getToolChain();

	IResource getOwner();
}
