/*
 * Adds no behavior to SiteContentProvider; the constructor only passes the site URL to it.
 */
package com.calvonex.target.update;

import java.net.URL;

import org.eclipse.update.core.SiteContentProvider;

/**
 * CSSiteContentProvider
 * 
 * Extended class
 */
public class CSSiteContentProvider extends SiteContentProvider {
	
	/**
	 * CSSiteContentProvider
	 * 
	 * @param url 
	 */
	public CSSiteContentProvider(URL url) {
		super(url);
	}
}
