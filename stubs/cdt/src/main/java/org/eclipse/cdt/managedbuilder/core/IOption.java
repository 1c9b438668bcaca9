/* Stand-in for CDT's IOption (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int STRING = 1;
	int ENUMERATED = 2;

	IOptionApplicability getApplicabilityCalculator();

	int getValueType();

	String getStringValue() throws BuildException;

	String getCommandForToolKind(String toolKind);

	boolean getConcatenationFlagForToolKind(String toolKind);
}
