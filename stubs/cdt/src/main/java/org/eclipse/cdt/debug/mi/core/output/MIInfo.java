/* Stand-in for CDT's MIInfo (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.output;

/** The result GDB gave for a command. */
public class MIInfo {
}
