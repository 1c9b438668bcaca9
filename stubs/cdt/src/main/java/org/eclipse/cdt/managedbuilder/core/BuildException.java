/* Stand-in for CDT's BuildException (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
