/* Stand-in for CDT's ICProjectDescription (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
	ICConfigurationDescription getActiveConfiguration();
}
