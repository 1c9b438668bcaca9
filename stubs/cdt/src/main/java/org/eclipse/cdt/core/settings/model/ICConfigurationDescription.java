/* Stand-in for CDT's ICConfigurationDescription (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
	/** The configuration description the build settings are kept for. */
	ICConfigurationDescription getConfiguration();
}
