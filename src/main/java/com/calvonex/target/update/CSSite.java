package com.calvonex.target.update;

import org.eclipse.update.core.Site;

/**
 * Site extension
 * 
 * Provides means to override and complement parent class functions
 */
public class CSSite extends Site {

	/**
	 * Type SiteMapFeaturePackaged
	 * 
	 * @see org.eclipse.update.core.Site#getDefaultPackagedFeatureType()
	 */
	public String getDefaultPackagedFeatureType() {
		// Fixed type identifier returned whatever the site contains.
		return "com.calvonex.arm_none_eabi.cdt.debug.core.feature";
	}

}
