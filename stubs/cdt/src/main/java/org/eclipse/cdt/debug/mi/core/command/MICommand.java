/* Stand-in for CDT's MICommand (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.debug.mi.core.command;

/** A GDB/MI command: [token]operation[ options][ parameters], e.g. "-target-select remote host:port". */
public class MICommand extends Command {
	private final String fOperation;
	private final String fToken;
	private final String[] fOptions;
	private final String[] fParameters;

	public MICommand(String operation, String token, String[] options, String[] parameters) {
		fOperation = operation;
		fToken = token;
		fOptions = options != null ? options : new String[0];
		fParameters = parameters != null ? parameters : new String[0];
	}

	protected String optionsToString() {
		return join(fOptions);
	}

	protected String parametersToString() {
		return join(fParameters);
	}

	private static String join(String[] words) {
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			sb.append(' ').append(word);
		}
		return sb.toString();
	}

	public String toString() {
		return (fToken != null ? fToken : "") + fOperation + optionsToString() + parametersToString(); //$NON-NLS-1$
	}
}
