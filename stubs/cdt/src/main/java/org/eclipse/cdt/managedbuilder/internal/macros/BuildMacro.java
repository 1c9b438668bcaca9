/* Stand-in for CDT's BuildMacro (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;

public class BuildMacro implements IBuildMacro {

	private final String name;
	private final String value;

	/**
	 * type is dropped here, unlike CDT's BuildMacro, which keeps it.
	 */
	public BuildMacro(String name, int type, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return value;
	}
}
