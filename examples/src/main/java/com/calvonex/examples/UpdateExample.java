package com.calvonex.examples;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;

/**
 * The update manager's part (org.eclipse.update.core): the install folder's local update site
 * {@code <root>/eclipse/updates/arm-none-eabi/} (the plug-in's site.xml, which names the plug-in's site type), which
 * the plug-in's site factory reads from the portal when the portal credentials (system properties
 * com.calvonex.portal.username and .password) are verified; each of its features is installed into the install
 * folder's configured site, then unconfigured and removed.
 * <pre>
 *   Example update [--wait]     (--wait: waits for Enter before the removal)
 * </pre>
 */
public class UpdateExample
{
    /** The local update site of the install folder, its site.xml copied from the plug-in where missing. */
    public static ISite localSite(File root) throws Exception
    {
        File local = new File(root, "eclipse/updates/arm-none-eabi");
        local.mkdirs();
        new File(root, "uninstall").mkdirs(); // the uninstaller's folder, where the install handler keeps its registry
        // An existing site.xml is kept, so edits to it survive later runs.
        if (!new File(local, "site.xml").exists())
            try (InputStream in = Platform.getBundle(HeadlessPlatform.PLUGIN)
                .getEntry("updates/arm-none-eabi/site.xml").openStream())
            {
                Files.copy(in, new File(local, "site.xml").toPath());
            }
        // false bypasses the site cache, so the site.xml on disk is read afresh.
        return SiteManager.getSite(local.toURI().toURL(), false, null);
    }

    /** The configured site of the install folder {@code <root>/eclipse}. */
    public static IConfiguredSite installSite(File root) throws CoreException
    {
        for (IConfiguredSite configured : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites())
            if (new File(configured.getSite().getURL().getPath()).equals(new File(root, "eclipse")))
                return configured;
        return null;
    }

    public static int run(String[] args) throws Exception
    {
        File root = HeadlessPlatform.start();
        // The install handler keeps this in <root>/uninstall. It is printed after install and
        // again after removal to show the change.
        File registry = new File(root, "uninstall/registry-arm_none_eabi.properties");
        try
        {
            ISite site = localSite(root);
            System.out.println("site: " + site.getURL() + " (" + site.getClass().getName() + "), "
                + site.getFeatureReferences().length + " features");
            IConfiguredSite target = installSite(root);
            for (ISiteFeatureReference ref : site.getFeatureReferences())
            {
                IFeature feature = ref.getFeature(null);
                System.out.println("feature: " + feature.getVersionedIdentifier() + " from " + ref.getURL());
                // unconfigure and remove take the feature as installed in the target, not the
                // site's feature.
                IFeature installed = target.install(feature, null, null).getFeature(null);
                System.out.println("installed into " + target.getSite().getURL() + "; " + registry + ":\n"
                    + new String(Files.readAllBytes(registry.toPath())));
                if (Arrays.asList(args).contains("--wait"))
                {
                    System.out.println("Press Enter to remove it.");
                    // Reads a single byte, so Enter is enough.
                    System.in.read();
                }
                // Unconfigured first, then removed.
                target.unconfigure(installed);
                target.remove(installed, null);
                System.out.println("removed; " + registry + ":\n" + new String(Files.readAllBytes(registry.toPath())));
            }
            return 0;
        }
        catch (CoreException e)
        {
            return Example.error(e);
        }
    }
}
