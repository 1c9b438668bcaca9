/* Stand-in for CDT's MITargetDownload (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** -target-download: loads the program onto the target. The command reads the same in every MI version. */
public class MITargetDownload extends MICommand {
	public MITargetDownload(String miVersion) {
		super("-target-download", null, null, null); //$NON-NLS-1$
	}
}
