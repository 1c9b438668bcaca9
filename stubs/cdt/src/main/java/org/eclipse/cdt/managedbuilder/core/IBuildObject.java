/* Stand-in for CDT's IBuildObject (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();
}
