/*
 * Supplies one build macro, cs_target, which holds the fixed text arm-none-eabi for any project
 * and provider.
 */
package com.calvonex.target;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IProjectBuildMacroSupplier;

public class MacroSupplier implements IProjectBuildMacroSupplier {

	private IBuildMacro[] macros = new IBuildMacro[1];
	
	private static final String MACRO_NAME_TARGET = "cs_target"; 
	
	public MacroSupplier() {
		// value type 1: plain text
		macros[0] = new BuildMacro(MACRO_NAME_TARGET, 
				                   1,
				                   "arm-none-eabi");
	}
	
	public IBuildMacro getMacro(String macroName, IManagedProject project,
			IBuildMacroProvider provider) {
		// Names must match exactly and case-sensitively; an unknown name returns null.
		for (IBuildMacro m: macros) {
			if (m.getName().equals(macroName)) {
				return m;
			}
		}
		return null;
	}

	public IBuildMacro[] getMacros(IManagedProject project,
			IBuildMacroProvider provider) {
		// Returns the field's own array, so a caller that writes into it changes what later
		// lookups see.
		return macros;
	}
}
