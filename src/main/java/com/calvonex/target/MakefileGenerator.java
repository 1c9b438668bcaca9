/*
 * Generates GNU makefiles with two changes. On Windows the top header gets a SHELL line taken from
 * COMSPEC, followed by a blank line. Generation also runs the plugin's license check before the
 * inherited makefile generation starts.
 */
package com.calvonex.target;

import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;

public class MakefileGenerator extends GnuMakefileGenerator {

	@Override
	protected StringBuffer addTopHeader() {
		StringBuffer buffer = super.addTopHeader();
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			buffer.append("SHELL := ${COMSPEC}" + NEWLINE);
			buffer.append(NEWLINE);
		}
		return buffer;
	}

	@Override
	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException {
		// Check for license before generating project makefiles
		SGPPPlugin.getDefault().checkLicense();
		
		return super.generateMakefiles(delta);
	}
}
