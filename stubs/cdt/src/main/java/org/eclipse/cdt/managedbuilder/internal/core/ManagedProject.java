/* Stand-in for CDT's managed project, configuration, tool chain, tool and option (CDT is not served by any
 * registry): built from the buildDefinitions registration, with only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;

/**
 * A project's build info: its project type's first configuration and tool chain. Settings (option values,
 * tool commands) are the project's persistent properties named by the option or tool id; without one, the
 * registration's value holds.
 */
public class ManagedProject implements IManagedBuildInfo, IManagedProject {

	public static final String QUALIFIER = "org.eclipse.cdt.managedbuilder";

	private final IProject project;
	private final IConfigurationElement type;
	private final Configuration configuration;
	private ToolChain toolChain;

	/** type is null when the project names a project type that is not registered. */
	public ManagedProject(IProject project, IConfigurationElement type) {
		this.project = project;
		this.type = type;
		IConfigurationElement[] configs = type == null ? new IConfigurationElement[0] : type.getChildren("configuration");
		// Only the first configuration is kept; CDT's managed project holds every configuration of
		// its project type.
		configuration = configs.length == 0 ? null : new Configuration(configs[0]);
	}

	public IManagedProject getManagedProject() {
		return this;
	}

	public String getId() {
		return type == null ? null : type.getAttribute("id");
	}

	public IProjectType getProjectType() {
		return type == null ? null : () -> type.getAttribute("id");
	}

	public boolean usesSysroot() {
		return type == null || !"false".equals(type.getAttribute("usesSysroot"));
	}

	public IConfigurationElement getProjectTypeElement() {
		return type;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	String setting(String id, String dflt) {
		try {
			String v = project.getPersistentProperty(new QualifiedName(QUALIFIER, id));
			return v == null ? dflt : v;
		} catch (CoreException e) {
			return dflt;
		}
	}

	/** The active configuration; it is its own configuration description too. */
	public class Configuration implements IConfiguration, ICConfigurationDescription {
		private final IConfigurationElement element;

		Configuration(IConfigurationElement element) {
			this.element = element;
			toolChain = new ToolChain(element.getChildren("toolChain")[0]);
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public String getName() {
			return element.getAttribute("name");
		}

		public String getArtifactExtension() {
			return element.getAttribute("artifactExtension");
		}

		public IToolChain getToolChain() {
			return toolChain;
		}

		public IProject getOwner() {
			return project;
		}

		public ICConfigurationDescription getConfiguration() {
			return this;
		}
	}

	public class ToolChain implements IToolChain {
		private final IConfigurationElement element;
		private final List<ITool> tools = new ArrayList<ITool>();
		private final List<IOption> options = new ArrayList<IOption>();

		ToolChain(IConfigurationElement element) {
			this.element = element;
			for (IConfigurationElement t : element.getChildren("tool"))
				tools.add(new Tool(t));
			for (IConfigurationElement o : element.getChildren("option"))
				options.add(new Option(o));
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public IConfiguration getParent() {
			return configuration;
		}

		public IOption[] getOptions() {
			return options.toArray(new IOption[0]);
		}

		public ITool[] getTools() {
			return tools.toArray(new ITool[0]);
		}

		public IConfigurationElement getElement() {
			return element;
		}
	}

	public class Tool implements ITool {
		private final IConfigurationElement element;
		private IManagedCommandLineGenerator generator;

		Tool(IConfigurationElement element) {
			this.element = element;
		}

		public String getId() {
			return element.getAttribute("id");
		}

		public IBuildObject getParent() {
			return toolChain;
		}

		public String getToolKind() {
			return element.getAttribute("toolKind");
		}

		public String getToolCommand() {
			return setting(getId(), element.getAttribute("command"));
		}

		/** The tool's own flags: none (the options are the tool chain's). */
		public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) {
			return new String[0];
		}

		/** One generator per tool, made from the registration's class (the plain one if none). */
		public synchronized IManagedCommandLineGenerator getCommandLineGenerator() {
			if (generator == null) {
				try {
					generator = element.getAttribute("commandLineGenerator") == null
							? new ManagedCommandLineGenerator()
							: (IManagedCommandLineGenerator) element.createExecutableExtension("commandLineGenerator");
				} catch (CoreException e) {
					throw new IllegalStateException(e);
				}
			}
			return generator;
		}

		public String getCommandLinePattern() {
			return element.getAttribute("commandLinePattern");
		}
	}

	public class Option implements IOption {
		private final IConfigurationElement element;

		Option(IConfigurationElement element) {
			this.element = element;
		}

		public String getId() {
			return element.getAttribute("id");
		}

		/** Used on the command line only while the boolean option named by applicableWhen is true. */
		public IOptionApplicability getApplicabilityCalculator() {
			final String when = element.getAttribute("applicableWhen");
			if (when == null)
				return null;
			return (cfg, holder, option) -> "true".equals(setting(when, defaultValue(when)));
		}

		public int getValueType() {
			String t = element.getAttribute("valueType");
			return "boolean".equals(t) ? BOOLEAN : "string".equals(t) ? STRING
					: "enumerated".equals(t) ? ENUMERATED : -1;
		}

		public String getStringValue() {
			return setting(getId(), element.getAttribute("value"));
		}

		/**
		 * For a tool kind the option is for: a true boolean gives its command, a string its command
		 * followed by the value, an enumerated option the command of its chosen value; otherwise null.
		 */
		public String getCommandForToolKind(String toolKind) {
			String value = getStringValue();
			String command = element.getAttribute("command");
			if (!forKind(toolKind) || value == null)
				return null;
			switch (getValueType()) {
			case BOOLEAN:
				return "true".equals(value) ? command : null;
			case STRING:
				return value.length() == 0 ? null : (command == null ? "" : command) + value;
			case ENUMERATED:
				for (IConfigurationElement e : element.getChildren("enumeratedOptionValue"))
					if (value.equals(e.getAttribute("id")))
						return e.getAttribute("command");
			}
			return null;
		}

		public boolean getConcatenationFlagForToolKind(String toolKind) {
			return forKind(toolKind) && "true".equals(element.getAttribute("concatenate"));
		}

		private boolean forKind(String toolKind) {
			String kinds = element.getAttribute("toolKinds");
			return kinds == null || ("," + kinds + ",").contains("," + toolKind + ",");
		}

		private String defaultValue(String id) {
			for (IConfigurationElement o : toolChain.element.getChildren("option"))
				if (id.equals(o.getAttribute("id")))
					return o.getAttribute("value");
			return null;
		}
	}
}
