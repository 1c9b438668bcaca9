/*
 * Plugin singleton that holds a license flag and keeps a text list of per-launch configuration
 * files in the plugin state area. The constructor publishes the instance through the static plugin
 * field, and getDefault, log and the workspace file helpers all read that field. start first
 * deletes cached files that no launch configuration lists under CSL_SPRITE_WORKSPACE_FILES,
 * rewrites the list, and then sets the license flag from the license checker UI. checkLicense
 * turns a missing license into a CoreException, and getWorkspaceFile creates a new temp file and
 * appends its path to the same list.
 */
package com.calvonex.target;

import com.calvonex.target.license.LicenseCheckerUI;
import com.calvonex.target.sprite.ConfigurationConstants;
import com.calvonex.target.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.framework.BundleContext;

/**
 * Boiler plate global plugin
 *
 */
public class SGPPPlugin extends Plugin
{

    public static final String supportURL = "https://support.toolvendor.example/GNUToolchain/";
    public static final String targetName = "ARM EABI";
    public static final String productName = "Sourcery G++ for ARM EABI";

    /**
     * Set by the constructor; the static helpers and the workspace list methods depend on it.
     */
    private static SGPPPlugin plugin;
    private static ILicenseCheckerUI license_checker_ui;

    /**
     * False until start or setHasLicense changes it, so checkLicense throws before start has run.
     */
    private boolean fHasLicense = false;

    public SGPPPlugin() throws Exception
    {
	super();
	plugin = this;
	license_checker_ui = new LicenseCheckerUI();
    }

    public static SGPPPlugin getDefault()
    {
	return plugin;
    }

    static public void log(IStatus status)
    {
	getDefault().getLog().log(status);
    }

    static public void log(String message, Exception e)
    {
	// Logs at ERROR severity under a fixed plugin id string, with the exception attached.
	getDefault().getLog().log(
		new Status(IStatus.ERROR,
			"com.calvonex.arm_none_eabi.cdt.debug.mi.ui",
			message, e));
    }

    public boolean hasLicense()
    {
	return fHasLicense;
    }

    public void setHasLicense(boolean v)
    {
	fHasLicense = v;
    }

    /**
     * Check that a license exists before proceeding
     * 
     * @throws CoreException
     */
    public void checkLicense() throws CoreException
    {
	// Reads only the cached flag; the license checker is not consulted again here.
	if (!fHasLicense)
	{
	    Status st = new Status(
		    IStatus.ERROR,
		    "com.calvonex.arm_none_eabi.cdt.debug.mi.ui",
		    IStatus.ERROR,
		    "No Sourcery G++ for ARM EABI license available",
		    null);

	    throw new CoreException(st);
	}
    }

    // Plugin start/stop methods

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
	super.start(context);

	// The following code checks the list of cached configuration files
	// in the plug-in state area. For each file that is not also in use by
	// a launch configuration, delete the file.

	Set<String> configFiles = new HashSet<String>();
	ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
	ILaunchConfiguration[] configs = manager.getLaunchConfigurations();
	for (int i = 0, n = configs.length; i < n; i++)
	{
	    // The attribute defaults to an empty list, so configurations without it contribute
	    // nothing, and non-string entries are skipped.
	    List<?> li = configs[i].getAttribute(
		    ConfigurationConstants.CSL_SPRITE_WORKSPACE_FILES,
		    new ArrayList<String>());
	    Iterator iter = li.iterator();
	    while (iter.hasNext())
	    {
		Object obj = iter.next();
		if (obj instanceof String)
		{
		    configFiles.add((String) obj);
		}
	    }
	}

	List<String> active = new ArrayList<String>();
	List<String> workspaces = readWorkspaceFileList();
	Iterator<String> iter = workspaces.iterator();
	while (iter.hasNext())
	{
	    String fname = iter.next();
	    // A listed file that no configuration references is deleted, and the delete result is
	    // ignored. For example, with the list {a, b} and configurations referencing only b, a is
	    // deleted and the list becomes {b}.
	    if (!configFiles.contains(fname))
	    {
		File file = new File(fname);
		file.delete();
	    }
	    else
	    {
		active.add(fname);
	    }
	}

	// Rewrites the list with only the referenced files, so the next start sees no stale entries.
	writeWorkspaceFileList(active);

	// The license check runs last, after the cleanup.
	fHasLicense = license_checker_ui.checkLicense(this);
    }

    public String getWorkspaceFile() throws IOException
    {
	// createTempFile gives a new, unique name in the state directory; the suffix is empty.
	File tempFile = File.createTempFile("sprite_config_", "", plugin
		.getStateLocation().toFile());
	String fname = tempFile.getAbsolutePath();

	try
	{
	    // Read-modify-write of the list. On failure the error is logged but the path is still
	    // returned; the file then stays unlisted, so start never deletes it.
	    List<String> workspaces = readWorkspaceFileList();
	    workspaces.add(fname);
	    writeWorkspaceFileList(workspaces);
	}
	catch (Exception e)
	{
	    Logger.log("Error updating workspace file list", e);
	}
	return fname;
    }

    private File workspaceFileList()
    {
	IPath ipath = plugin.getStateLocation();
	File path = ipath.toFile();
	// config_files.txt in the state location, holding one absolute path per line.
	File fileList = new File(path.toString(), "config_files.txt");
	return fileList;
    }

    private List<String> readWorkspaceFileList() throws Exception
    {
	List<String> fileList = new ArrayList<String>();
	BufferedReader reader = null;
	try
	{
	    reader = new BufferedReader(new FileReader(workspaceFileList()));
	}
	catch (FileNotFoundException e)
	{
	    // A missing list file counts as an empty list, as on the first run.
	    return fileList;
	}

	String line = null;
	try
	{
	    while ((line = reader.readLine()) != null)
	    {
		fileList.add(line);
	    }
	}
	catch (IOException e)
	{
	    // Keep the lines read so far
	}

	reader.close();
	return fileList;
    }

    private void writeWorkspaceFileList(List<String> fileList) throws Exception
    {
	// PrintStream creates or truncates the file, so the whole list is replaced rather than
	// appended.
	PrintStream output = new PrintStream(workspaceFileList());
	Iterator<String> iter = fileList.iterator();
	while (iter.hasNext())
	{
	    output.println(iter.next());
	}
	output.close();
	return;
    }

}
