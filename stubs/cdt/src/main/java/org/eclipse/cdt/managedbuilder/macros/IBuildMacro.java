/* Stand-in for CDT's IBuildMacro (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacro {
	String getName();

	String getStringValue();
}
