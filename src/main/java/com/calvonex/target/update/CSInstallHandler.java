/*
 * Places a feature's extra files in the directory above the platform install location, runs
 * host-specific link programs, and records installed features in a properties registry there.
 * initialize sets the feature id, version and install directory, which every later step reads, so
 * it must run before the other callbacks. When configuration completes, it finds a data.zip
 * archive and a create-links program among the plugin entries' content references, unpacks the
 * archive, then runs the program. When unconfiguration starts, it runs the matching remove-links
 * program and then deletes the unpacked files that are unchanged. installCompleted and
 * uninstallCompleted add or remove the feature's id-to-version line in the registry; the remaining
 * callbacks only delegate to the base handler.
 */
package com.calvonex.target.update;

import com.calvonex.target.util.Logger;
import com.calvonex.target.util.ProgramRunner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerificationListener;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.Utilities;

/*
uninstall/registry-NAME.properties with entries:
feature-id feature-version
 */
public class CSInstallHandler extends BaseInstallHandler {

    /**
     * initialize overwrites these three with the feature's identifier, its version string and the
     * install directory; the unpack, remove, registry and link steps all read them.
     */
    private String feature_id   = "!FEATURE_ID!";
    private String feature_ver	= "!FEATURE_VER!";
    private String user_install_dir = "!USER_INSTALL_DIR!";
    /**
     * Size in bytes of the copy buffer used when extracting and checksumming zip entries, and of
     * the buffered output stream.
     */
    private final int BUF = 2048;
    
    /**
     * Timeouts handed to ProgramRunner.outputLines when running the create-links and remove-links
     * programs.
     */
    private static final int CREATE_LINKS_TIMEOUT = 600;
    private static final int REMOVE_LINKS_TIMEOUT = 600;
    /**
     * Host triplets joined to "create-links-" or "remove-links-" when matching content reference
     * identifiers, each followed by its executable suffix; on 32-bit x86 Windows the full suffix
     * becomes "i686-mingw32.exe".
     */
    private static final String HOST_IA32_WINDOWS = "i686-mingw32";
    private static final String HOST_IA32_LINUX = "i686-pc-linux-gnu";
    private static final String HOST_IA32_MACOSX = "i686-darwin8";
    /**
     * Only Windows has an extension, so on Linux and macOS the suffix is the triplet alone.
     */
    private static final String HOST_EXE_IA32_WINDOWS = ".exe";
    private static final String HOST_EXE_IA32_LINUX = "";
    private static final String HOST_EXE_IA32_MACOSX = "";

    /* Constants for uninstall */
    private static final	String	REG        	= "registry-arm_none_eabi.properties";
    private static final String REG_DIR 		    = "uninstall";
    /**
     * Written by Properties.store as the header comment of the registry file; it has the same text
     * as the file name REG.
     */
    private static final String REG_HEADER  		= "registry-arm_none_eabi.properties";

    /* Constants for make the links */
    private static final String chmod_cmd   		= "chmod";
    /**
     * On Linux and macOS the link program is given mode 755 so it has execute permission before it
     * is run.
     */
    private static final String chmod_opt			= "755";
    private static final int CHMOD_TIMEOUT 	= 60;

    /**
     * CSInstallHandler constructor
     */
    public CSInstallHandler() {
    }

    /**
     * @see IInstallHandler#initialize(int, IFeature, IInstallHandlerEntry, InstallMonitor)
     */
    public void initialize(
            int type,
            IFeature feature,
            IInstallHandlerEntry configEntry,
            InstallMonitor monitor)
            throws CoreException {

        // The base handler is initialized first so that the inherited feature, monitor and
        // pluginEntries fields used by later callbacks are set.
        super.initialize(type, feature, configEntry, monitor);
        feature_id  = feature.getVersionedIdentifier().getIdentifier();
        feature_ver = feature.getVersionedIdentifier().getVersion().toString();

        // The parent of the install location's path becomes the target directory; an install at
        // /opt/ide/eclipse gives /opt/ide.
        Location location = Platform.getInstallLocation();
        user_install_dir = new File(location.getURL().getPath()).getParentFile().getAbsolutePath();
        
    }

    /**
     * @see IInstallHandler#completeConfigure()
     */
    public void completeConfigure() throws CoreException {
        // Catching and rethrowing the CoreException leaves the behavior the same as calling the
        // base method alone.
        try {
            super.completeConfigure();
        } catch (CoreException e) {
            throw e;
        }
    }
    
    /**
     * Extracts each entry of the archive under user_install_dir, overwriting existing files and
     * skipping entries whose resolved path leaves that directory. Any failure, including the path
     * check, is wrapped in one CoreException, so an error partway through leaves the entries
     * already written in place.
     */
    private void unpack(File zipFile) throws CoreException {
        try{ 
            ZipFile z = new ZipFile(zipFile); 
            Enumeration ze = z.entries(); 
            BufferedOutputStream dest = null; 
            byte data[] = new byte[BUF]; 
    
            while(ze.hasMoreElements()){ 
                ZipEntry e = (ZipEntry)ze.nextElement(); 
                // Entry names are appended unchanged, so "bin/tool" becomes <install
                // dir>/bin/tool.
                String filename = user_install_dir + File.separator + e.getName();
                
                // Only handle entries that stay inside the install directory
                if (!isInsideInstallDir(new File(filename))) {
                    // A name such as "../x" resolves outside the directory and is skipped without
                    // failing the whole unpack.
                    continue;
                }
                
                // Avoid creating files for directories
                if (e.isDirectory()) {
                    // Directory entries only create their path; a file entry whose parent was not
                    // created by an earlier entry makes FileOutputStream throw, which aborts the
                    // unpack.
                    new File(filename).mkdirs();
                    continue;
                }
                
                InputStream is = z.getInputStream(e); 
                FileOutputStream fos = new FileOutputStream(filename); 
                dest = new BufferedOutputStream(fos,BUF); 
                int count; 
                // Copies in chunks of at most BUF bytes until read returns -1.
                while((count = is.read(data, 0, BUF)) != -1) { 
                    dest.write(data, 0, count); 
                } 
                dest.flush(); 
                dest.close(); 
                is.close();
            } 
            z.close(); 
        } catch (Exception e) { 
            throw Utilities.newCoreException("Error unpacking zipfile",e);
        } 
    }
    
    /**
     * Canonical paths resolve "." and ".." segments before comparing. Adding the separator to the
     * prefix keeps a sibling such as /opt/ide2 from passing for base /opt/ide, while the equals
     * check accepts the base itself.
     */
    private boolean isInsideInstallDir(File target) throws IOException {
        String base = new File(user_install_dir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
    
    /**
     * Reverses unpack: a file at an entry's path is deleted only if its CRC32 equals the checksum
     * stored in the archive, so files changed since installation stay. Directory entries are
     * deleted after all files, and File.delete quietly leaves any directory that is still not
     * empty.
     */
    private void remove(File zipFile) throws CoreException {
        try{ 
            ZipFile z = new ZipFile(zipFile); 
            Enumeration ze = z.entries(); 
            byte data[] = new byte[BUF]; 
            Stack dirs = new Stack();
    
            while(ze.hasMoreElements()){ 
                ZipEntry e = (ZipEntry)ze.nextElement();
                String filename = user_install_dir + File.separator + e.getName();
                File target = new File(filename);
                
                // Only handle entries that stay inside the install directory
                if (!isInsideInstallDir(target)) {
                    continue;
                }
                
                // Check for directories and add to the stack
                if (e.isDirectory()) {
                    // Directory deletion is deferred until every file has been handled.
                    dirs.push(filename);
                    continue;
                }
                
                // Get the CRC value for the target file
                CheckedInputStream in; 
                long crc;
                // A file that is already missing counts as removed and is skipped.
                try {
                    in = new CheckedInputStream(
                            new FileInputStream(filename), new CRC32() );
                } catch (FileNotFoundException fileNotFoundException) { 
                    // Nothing to delete
                    continue;
                }
                while (in.read(data) >= 0);
                // The checksum covers every byte read through the checked stream. ZipEntry.getCrc
                // returns -1 when the archive records none, and a CRC32 value is never negative,
                // so such files are never deleted.
                crc = in.getChecksum().getValue();
                in.close();
                
                // Only delete files that are the same as that which was installed
                if (crc == e.getCrc())
                    target.delete();
            } 
            z.close();
            
            // Delete the directories in the directory stack
            while (!dirs.empty()) {
                // Popping takes the last-pushed directory first, so for entries "a/" then "a/b/",
                // a/b is deleted before a.
                String dirp = (String)dirs.pop();
                File dir = new File(dirp);
                dir.delete();
            }            
        } catch (Exception e) { 
            throw Utilities.newCoreException("Error removing files",e);
        } 
    }

    /**
     * @see IInstallHandler#completeInstall(IFeatureContentConsumer)
     */
    public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
        try {
            super.completeInstall(consumer);
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#completeUnconfigure()
     */
    public void completeUnconfigure() throws CoreException {
        try {
            super.completeUnconfigure();
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#completeUninstall()
     */
    public void completeUninstall() throws CoreException {
        try {
            super.completeUninstall();
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#configureCompleted(boolean)
     */
    public void configureCompleted(boolean continuing) throws CoreException {
        // Runs after the base handler has finished configuration; all failures below are raised as
        // CoreException.
        super.configureCompleted(continuing);
        
        // Needed to get data.zip and create-links
        IFeatureContentProvider contentProvider = feature.getFeatureContentProvider();
        // Filled from the feature when still null, because the loops below index it.
        if (pluginEntries == null)
            pluginEntries = feature.getPluginEntries();
        String create_links_prefix = "create-links-";
        String create_links_suffix = "";
        boolean known_host = false;
        boolean needs_exec = false;
        
        // Only x86 with win32, linux or macosx sets known_host; getOS returns one value, so at
        // most one branch matches. Linux on x86 gives suffix "i686-pc-linux-gnu" and needs_exec
        // true. On any other host, such as x86_64 Linux, the suffix stays empty and nothing runs.
        if (    "win32" .equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            create_links_suffix = HOST_IA32_WINDOWS + HOST_EXE_IA32_WINDOWS;
        }
        if (    "linux" .equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            needs_exec = true;
            create_links_suffix = HOST_IA32_LINUX + HOST_EXE_IA32_LINUX;
        }
        if (    "macosx".equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            needs_exec = true;
            create_links_suffix = HOST_IA32_MACOSX + HOST_EXE_IA32_MACOSX;
        }
        
        // The unknown-host case is only logged; the archive is still unpacked below.
        if (!known_host) {
            Logger.log("Warning: Unknown host. Link creation program will not run.");
        }
        
        // Find data.zip and the create links command
        File data_zip = null;
        String create_links_cmd = null;
        // Every content reference of every plugin entry is checked, and a later match overwrites
        // an earlier one, so the last data.zip and the last matching program win. asFile is called
        // on each reference, so one that cannot be made a local file aborts with a CoreException.
        for (int i = 0; i<pluginEntries.length; i++) {
            ContentReference contentref[] 
                = contentProvider.getPluginEntryContentReferences(pluginEntries[i], monitor);
            for (int j = 0; j<contentref.length; j++) {
                try {
                    if ("data.zip".equals(contentref[j].asFile().getName()))
                        data_zip = contentref[j].asFile();
                } catch (IOException e) {
                    throw Utilities.newCoreException("data_zip.asFile() failed", e);
                }
                
                // Matching is by substring: the identifier must contain both "create-links-" and
                // the host suffix anywhere, for example "create-links-i686-pc-linux-gnu". With an
                // empty suffix any create-links reference matches, but known_host then stops it
                // from running.
                if (contentref[j].getIdentifier().indexOf(create_links_prefix) != -1) {
                    if (contentref[j].getIdentifier().indexOf(create_links_suffix) != -1) {
                        try {
                            create_links_cmd = contentref[j].asFile().getAbsolutePath();
                        } catch (IOException e) {
                            throw Utilities.newCoreException("data_zip.asFile() failed", e);
                        }
                    }
                }
            }
        }
        
        // Unpack data.zip
        try {
            // Files are unpacked before the link program runs; a missing data.zip is not an error.
            if (data_zip != null)
                unpack(data_zip);
        } catch (Exception e) {
            throw Utilities.newCoreException("Unpacking data.zip failed",e);
        }
        
        // Make the links
        try {
            // Without a known host or a matching program this step is skipped without error.
            if (known_host && (create_links_cmd != null)) {
                if (needs_exec) {
                    // The chmod result is not checked before the program is started.
                    ProgramRunner.outputLines(
                            new String[]{    
                                    chmod_cmd,
                                    chmod_opt,
                                    create_links_cmd }, 
                            CHMOD_TIMEOUT );
                }
                // The program gets user_install_dir as its only argument.
                ProgramRunner.outputLines(
                        new String[]{    
                                create_links_cmd,
                                user_install_dir }, 
                        CREATE_LINKS_TIMEOUT );
            }
        } catch (Exception e) {
            throw Utilities.newCoreException("Link creation failed",e);
        }
    }

    /**
     * @see IInstallHandler#configureInitiated()
     */
    public void configureInitiated() throws CoreException {
        // Same plain delegation as completeConfigure.
        try {
            super.configureInitiated();
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * Returns a File object for the registry file
     */
    private File getRegistryFile() {
        // Gives, for an install directory /opt/ide,
        // /opt/ide/uninstall/registry-arm_none_eabi.properties.
        String filename = user_install_dir + File.separator + REG_DIR + File.separator + REG;
        return new File(filename);
    }

    /**
     * @see IInstallHandler#installCompleted(boolean)
     */
    public void installCompleted(boolean success) throws CoreException {
        // createNewFile makes an empty registry when none exists so load succeeds, and returns
        // false without error when one does. If the uninstall directory is missing it throws,
        // which is reported as a CoreException naming the feature.
        super.installCompleted(success);
        // Add an entry for the installed feature
        if (success) {
            File regf = getRegistryFile();
            try {
                regf.createNewFile();
                FileInputStream fis = new FileInputStream(regf);
        
                Properties rp = new Properties();
                rp.load(fis);
                fis.close();
        
                // Replaces any version already recorded for this id; store rewrites the whole file
                // with the header and a timestamp comment.
                rp.setProperty(feature_id, feature_ver);
                FileOutputStream fos = new FileOutputStream(regf);
                rp.store(fos, REG_HEADER);
                fos.close();
                
            } catch (Exception e) {
                throw Utilities.newCoreException("Could not add " + feature_id + " to registry file " + regf, e);
            }
        }
    }

    /**
     * @see IInstallHandler#installInitiated()
     */
    public void installInitiated() throws CoreException {
        // The following callbacks only delegate to the base handler.
        try {
            super.installInitiated();
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#nonPluginDataDownloaded(INonPluginEntry[], IVerificationListener)
     */
    public void nonPluginDataDownloaded(INonPluginEntry[] data, IVerificationListener verifier) throws CoreException {
        try {
            super.nonPluginDataDownloaded(data, verifier);
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#pluginsDownloaded(IPluginEntry[])
     */
    public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
        try {
            super.pluginsDownloaded(plugins);
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#unconfigureCompleted(boolean)
     */
    public void unconfigureCompleted(boolean continuing) throws CoreException {
        try {
            super.unconfigureCompleted(continuing);
        } catch (CoreException e) {
            throw e;
        }
    }

    /**
     * @see IInstallHandler#unconfigureInitiated()
     */
    public void unconfigureInitiated() throws CoreException {
        try {
            super.unconfigureInitiated();
        } catch (CoreException e) {
            throw e;
        }
        
        // Needed to get data.zip and remove-links
        if (pluginEntries == null)
            pluginEntries = feature.getPluginEntries();
        // Mirrors configureCompleted with the "remove-links-" prefix, but in the opposite order:
        // the link program runs before any unpacked file is deleted.
        IFeatureContentProvider contentProvider = feature.getFeatureContentProvider();
        String remove_links_prefix = "remove-links-";
        String remove_links_suffix = "";
        boolean known_host = false;
        boolean needs_exec = false;
        
        if (    "win32" .equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            remove_links_suffix = HOST_IA32_WINDOWS + HOST_EXE_IA32_WINDOWS;
        }
        if (    "linux" .equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            needs_exec = true;
            remove_links_suffix = HOST_IA32_LINUX + HOST_EXE_IA32_LINUX;
        }
        if (    "macosx".equals(Platform.getOS()  ) && 
                "x86"   .equals(Platform.getOSArch())   ) {
            known_host = true;
            needs_exec = true;
            remove_links_suffix = HOST_IA32_MACOSX + HOST_EXE_IA32_MACOSX;
        }
        
        if (!known_host) {
            Logger.log("Warning: Unknown host. Link removal program will not run.");
        }
        
        // Find data.zip and the remove links command
        File data_zip = null;
        String remove_links_cmd = null;
        // The same last-match-wins search as in configureCompleted.
        for (int i = 0; i<pluginEntries.length; i++) {
            ContentReference contentref[] 
                = contentProvider.getPluginEntryContentReferences(pluginEntries[i], monitor);
            for (int j = 0; j<contentref.length; j++) {
                try {
                    if ("data.zip".equals(contentref[j].asFile().getName()))
                        data_zip = contentref[j].asFile();
                } catch (IOException e) {
                    throw Utilities.newCoreException("data_zip.asFile() failed", e);
                }
                
                if (contentref[j].getIdentifier().indexOf(remove_links_prefix) != -1) {
                    if (contentref[j].getIdentifier().indexOf(remove_links_suffix) != -1) {
                        try {
                            remove_links_cmd = contentref[j].asFile().getAbsolutePath();
                        } catch (IOException e) {
                            throw Utilities.newCoreException("data_zip.asFile() failed", e);
                        }
                    }
                }
            }
        }
        
        // Remove the links
        try {
            // A failure here throws before remove is called, so no file is deleted.
            if (known_host && (remove_links_cmd != null)) {
                if (needs_exec) {
                    ProgramRunner.outputLines(
                            new String[]{    
                                    chmod_cmd,
                                    chmod_opt,
                                    remove_links_cmd }, 
                            CHMOD_TIMEOUT );
                }
                
                ProgramRunner.outputLines(
                        new String[]{    
                                remove_links_cmd,
                                user_install_dir }, 
                        REMOVE_LINKS_TIMEOUT );
            }
        } catch (Exception e) {
            throw Utilities.newCoreException("Link removal failed",e);
        }
        
        // Remove all the files
        try {
            // Deletion relies on the CRC comparison in remove, so files changed after installation
            // are kept.
            if (data_zip != null)
                remove(data_zip);
        } catch (Exception e) {
            throw Utilities.newCoreException("Removing files failed!",e);
        }
    
    }

    /**
     * @see IInstallHandler#uninstallCompleted(boolean)
     */
    public void uninstallCompleted(boolean success) throws CoreException {
        // Removes the entry only when the recorded version equals this feature's version, so
        // uninstalling 1.0 leaves an entry recorded as 2.0, and the file is rewritten only on a
        // match. A missing registry file makes the stream throw, which is reported as a
        // CoreException.
        super.uninstallCompleted(success);
        // Remove an entry for the installed feature
        if (success) {
            File regf = getRegistryFile();
            try {
                FileInputStream fis = new FileInputStream(regf);
        
                Properties rp = new Properties();
                rp.load(fis);
                fis.close();
                
                String ver = rp.getProperty(feature_id);
                if ((ver != null) && (ver.equals(feature_ver))) {
                    rp.remove(feature_id);
                    FileOutputStream fos = new FileOutputStream(regf);
                    rp.store(fos, REG_HEADER);
                    fos.close();
                }
            } catch (Exception e) {
                throw Utilities.newCoreException("Could not remove " + feature_id + " from registry file " + regf, e);
            }
        }
    }

    /**
     * @see IInstallHandler#uninstallInitiated()
     */
    public void uninstallInitiated() throws CoreException {
        // Plain delegation, like the other callbacks without their own steps.
        try {
            super.uninstallInitiated();
        } catch (CoreException e) {
            throw e;
        }
    }
    
}
