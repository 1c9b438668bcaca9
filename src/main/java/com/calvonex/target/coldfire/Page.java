/*
 * Reuses the sprite target page, changing only the title shown on its options tab.
 */
package com.calvonex.target.coldfire;

import org.eclipse.core.runtime.CoreException;

public class Page extends com.calvonex.target.sprite.Page {

	public Page() throws CoreException {
		super();
	}

	protected String optionsTabTitle() {
		return "ColdFire Settings";
	}
}
