package com.calvonex.examples;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The Eclipse platform without a workbench, in this JVM: every bundle on the class path is installed, and the
 * plug-in with what it needs (but not the UI bundles, which want a workbench) is started as the host would, with
 * an SWT display on the calling thread (under Xvfb where there is no screen).
 * One per JVM: the tests and the example share it.
 * Layout as the plug-in expects: install location {@code <root>/eclipse}, so the license goes to
 * {@code <root>/license/arm-none-eabi}.
 */
public class HeadlessPlatform
{
    public static final String PLUGIN = "com.calvonex.arm_none_eabi.cdt.debug.core";

    private static File root;
    private static BundleContext context;
    private static final List<Bundle> started = new ArrayList<Bundle>();

    /** Starts the platform once and returns its root folder. */
    public static synchronized File start() throws Exception
    {
        // Later calls return the same root, so the tests and the example share one platform.
        if (root != null)
            return root;
        File dir = Files.createTempDirectory("calvonex-root").toFile();
        Map<String, String> props = new HashMap<String, String>();
        props.put("osgi.install.area", new File(dir, "eclipse").toURI().toString());
        props.put("osgi.configuration.area", new File(dir, "configuration").toURI().toString());
        props.put("osgi.instance.area", new File(dir, "workspace").toURI().toString());
        // Delegating every package to the parent lets bundles load classes from the class path.
        // The manifest-only bundles made below rely on this.
        props.put("org.osgi.framework.bootdelegation", "*");
        props.put("osgi.parentClassloader", "app");
        // No application is run, and the framework stays up after startup returns.
        props.put("eclipse.ignoreApp", "true");
        props.put("osgi.noShutdown", "true");
        new File(dir, "eclipse").mkdirs();
        EclipseStarter.setInitialProperties(props);
        context = EclipseStarter.startup(new String[0], null);

        Map<String, Bundle> bundles = new HashMap<String, Bundle>();
        Set<String> batik = new java.util.TreeSet<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            File f = new File(entry);
            Manifest mf = manifest(f);
            String name = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
            // The packages of Batik jars without a bundle name are gathered from their class
            // folders. For example, org/apache/batik/css/X.class gives org.apache.batik.css, and
            // the TreeSet keeps each name once.
            if (name == null && f.getName().startsWith("batik-"))
                try (JarFile jar = new JarFile(f))
                {
                    jar.stream().filter(e -> e.getName().endsWith(".class"))
                        .forEach(e -> batik.add(e.getName().substring(0, e.getName().lastIndexOf('/')).replace('/', '.')));
                }
            // Plain jars and the running framework itself are not installed. The name may carry
            // directives after ';'.
            if (name == null || name.startsWith("org.eclipse.osgi;") || name.equals("org.eclipse.osgi"))
                continue;
            name = name.split(";")[0].trim();
            String exports = mf.getMainAttributes().getValue("Export-Package");
            // Only an ICU bundle whose exports carry no version is replaced.
            if (name.equals("com.ibm.icu") && exports != null && !exports.contains("version"))
                f = versionedExports(dir, name, mf, exports);
            // The first class path entry with a name wins, and later ones are skipped.
            // "reference:" installs in place without copying.
            if (!bundles.containsKey(name))
                bundles.put(name, context.installBundle("reference:" + f.toURI()));
        }
        // e4's CSS engine asks for Batik and JXPath under names that Maven Central's jars don't carry.
        bundles.put("org.apache.batik.css", context.installBundle("reference:" + bundle(dir, "org.apache.batik.css",
            "1.10.0", "Export-Package", String.join(",", batik)).toURI()));
        bundles.put("org.apache.commons.jxpath", context.installBundle("reference:" + bundle(dir,
            "org.apache.commons.jxpath", "1.4.0", "Require-Bundle",
            "org.apache.commons.commons-jxpath;visibility:=reexport").toURI()));
        Bundle plugin = bundles.get(PLUGIN);
        if (plugin == null)
            throw new IllegalStateException("The plug-in is not on the class path");
        // Resolves everything, then starts what the plug-in rests on, dependencies first.
        context.getBundle(0).adapt(org.osgi.framework.wiring.FrameworkWiring.class).resolveBundles(null);
        Set<Bundle> order = new LinkedHashSet<Bundle>(), seen = new HashSet<Bundle>();
        // Roots of the walk. Names not on the class path are skipped.
        for (String name : new String[] { "org.apache.felix.scr", "org.eclipse.core.runtime",
                "org.eclipse.core.resources", "org.eclipse.debug.core", "org.eclipse.update.configurator",
                "org.eclipse.update.core", "com.macrovision.flexlm", "org.eclipse.cdt" })
            if (bundles.containsKey(name))
                walk(bundles.get(name), order, seen);
        // The plug-in comes last. If a walk already added it, it keeps that earlier place.
        order.add(plugin);
        // The plug-in's start builds the license wizard, which wants the display of this (the UI) thread.
        org.eclipse.swt.widgets.Display.getDefault();
        for (Bundle b : order)
        {
            // Fragments can't be started; they attach to their host.
            if (b.getHeaders().get("Fragment-Host") != null)
                continue;
            b.start(Bundle.START_TRANSIENT);
            // Added at the front, so started holds the reverse of the start order, which stop
            // relies on.
            started.add(0, b);
        }
        // root is set only once everything has started, so after a failure it stays null and a
        // later call starts over.
        root = dir;
        // started is cleared after stopping, so this hook stops no bundle twice after an explicit
        // stop.
        Runtime.getRuntime().addShutdownHook(new Thread(HeadlessPlatform::stop));
        return root;
    }

    /** Stops the started bundles in reverse order, then the framework. */
    public static synchronized void stop()
    {
        try
        {
            for (Bundle b : started)
                b.stop(Bundle.STOP_TRANSIENT);
            started.clear();
            EclipseStarter.shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void walk(Bundle b, Set<Bundle> order, Set<Bundle> seen)
    {
        // seen ends cycles. UI bundles are not started, nor are bundles reached only through them.
        if (!seen.add(b) || isUserInterface(b.getSymbolicName()))
            return;
        BundleWiring wiring = b.adapt(BundleWiring.class);
        if (wiring != null)
            for (BundleWire wire : wiring.getRequiredWires(null))
                if (wire.getProvider().getBundle().getBundleId() != 0)
                    walk(wire.getProvider().getBundle(), order, seen);
        // Added after its providers, so dependencies come first.
        order.add(b);
    }

    private static boolean isUserInterface(String name)
    {
        return name.startsWith("org.eclipse.ui") || name.startsWith("org.eclipse.e4.ui")
            || name.startsWith("org.eclipse.jface") || name.startsWith("org.eclipse.swt")
            || name.startsWith("org.eclipse.debug.ui") || name.startsWith("org.eclipse.help")
            || name.startsWith("org.eclipse.team.ui") || name.startsWith("org.eclipse.compare")
            || name.startsWith("org.eclipse.ltk.ui");
    }

    /**
     * ICU4J from Maven Central exports its packages without versions, which Eclipse's imports ask for: a
     * bundle of the same name and exports with versions stands in its place (the classes come from the class
     * path through boot delegation).
     */
    private static File versionedExports(File dir, String name, Manifest mf, String exports) throws Exception
    {
        String version = mf.getMainAttributes().getValue("Bundle-Version");
        return bundle(dir, name, version, "Export-Package",
            exports.replace(",", ";version=\"" + version + "\",") + ";version=\"" + version + "\"");
    }

    /** A bundle of only a manifest: with boot delegation its classes come from the class path. */
    private static File bundle(File dir, String name, String version, String header, String value) throws Exception
    {
        // Written under the temporary root, at <root>/fixed/<name>.
        File bundle = new File(dir, "fixed/" + name);
        new File(bundle, "META-INF").mkdirs();
        Manifest fixed = new Manifest();
        fixed.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Manifest version 2 is what lets the framework take the symbolic name and versioned
        // headers.
        fixed.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        fixed.getMainAttributes().putValue("Bundle-SymbolicName", name);
        fixed.getMainAttributes().putValue("Bundle-Version", version);
        fixed.getMainAttributes().putValue(header, value);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(bundle, "META-INF/MANIFEST.MF")))
        {
            fixed.write(out);
        }
        return bundle;
    }

    private static Manifest manifest(File f) throws Exception
    {
        Manifest mf = null;
        // Only folders and jars are read. Any other entry gives null and is skipped.
        if (f.isDirectory())
        {
            File m = new File(f, "META-INF/MANIFEST.MF");
            if (m.isFile())
                try (java.io.InputStream in = new java.io.FileInputStream(m)) { mf = new Manifest(in); }
        }
        else if (f.isFile() && f.getName().endsWith(".jar"))
            try (JarFile jar = new JarFile(f)) { mf = jar.getManifest(); }
        return mf;
    }
}
