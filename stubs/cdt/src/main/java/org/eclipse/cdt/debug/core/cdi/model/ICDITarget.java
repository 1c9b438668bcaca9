/* Stand-in for CDT's ICDITarget (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.core.cdi.model;

/** A debug target of a CDI session; the plug-in only casts it to the MI Target. */
public interface ICDITarget {
}
