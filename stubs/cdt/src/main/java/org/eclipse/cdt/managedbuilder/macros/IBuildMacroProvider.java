/* Stand-in for CDT's IBuildMacroProvider (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
}
