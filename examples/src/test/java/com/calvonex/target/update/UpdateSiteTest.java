/*
 * Runs the update site end to end against a local HTTPS PortalStandIn. start() makes a key store
 * with keytool, an accounts file and a site tree, starts the portal serving that tree, and routes
 * https through a socket factory that trusts the new key. stop() undoes all of this and deletes
 * the temporary folder. The tests install the feature from the portal into a headless platform
 * root, then check the unpacked files, the uninstall registry, logged warnings, link programs,
 * site-type matching, archive re-reading and the verifier. Credentials travel as system properties
 * set by credentials(), and the tests run in name order.
 */
package com.calvonex.target.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.protocol.Protocol;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.IVerificationResult;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.JarContentReference;
import org.eclipse.update.core.model.InvalidSiteTypeException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.calvonex.examples.HeadlessPlatform;
import com.calvonex.examples.UpdateExample;
import com.calvonex.portal.TestPortalSocketFactory;
import com.calvonex.portalstub.PortalFiles;
import com.calvonex.portalstub.PortalStandIn;
import com.calvonex.target.license.TestPortal;

/** The update site through the portal stand-in and the feature install handler. The site test runs first
 *  (it forgets verified credentials; once verified, they stay verified in this JVM). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateSiteTest {
   /**
    * Serves as the feature id, the plug-in id and the stem of both jar names.
    */
   static final String FEATURE = "com.calvonex.arm_none_eabi.tools";
   private static PortalStandIn portal;
   /**
    * root is the headless platform root; local is its update folder for this feature; dir is the
    * temporary folder holding the key store, the accounts file and the site.
    */
   private static File root, dir, local;

   @BeforeClass
   public static void start() throws Exception {
      root = HeadlessPlatform.start();
      local = new File(root, "eclipse/updates/arm-none-eabi");
      dir = Files.createTempDirectory("portal-site").toFile().getCanonicalFile();
      // Uses the running JVM's keytool to generate an RSA key pair for CN=localhost. The same file
      // later serves as the portal's server key and as the trust store of the https socket
      // factory.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", dir + "/portal.p12",
            "-storepass", "portal-pass").inheritIO().start();
      // A non-zero exit means no key store exists, and neither the portal nor the socket factory
      // below could load one.
      assertEquals(0, keytool.waitFor());
      // One user:password line; credentials("alice", "wonderland") later matches it, and any other
      // password is refused.
      Files.write(new File(dir, "accounts").toPath(), List.of("alice:wonderland"));
      makeSite(new File(dir, "site"));
      // The portal test stops its stand-in after its class: port 443 is free again for this one.
      portal = new PortalStandIn(new File(dir, "portal.p12"), "portal-pass", new File(dir, "accounts"));
      // GET requests are answered from the site folder, and each is logged to System.out as
      // logged() and the site test expect.
      portal.serveGets(new PortalFiles(portal, new File(dir, "site")));
      portal.start();
      // Points the portal connection at this machine instead of its default host.
      System.setProperty("com.calvonex.portal.SGXXPortalConnection.host", "localhost");
      // The key-store form PortalConnection offers (its test socket factory), so that this stand-in's certificate
      // is trusted whatever an earlier test registered for https in this JVM.
      Protocol.registerProtocol("https", new Protocol("https",
            new TestPortalSocketFactory(dir + "/portal.p12", "portal-pass"), PortalStandIn.PORT));
   }

   @AfterClass
   public static void stop() throws Exception {
      // Stops the portal and unregisters https before clearing credentials, so no request can run
      // with a half-cleared setup.
      portal.stop();
      Protocol.unregisterProtocol("https");
      System.clearProperty("com.calvonex.portal.username");
      System.clearProperty("com.calvonex.portal.password");
      TestPortal.forgetCredentials();
      // Files.walk lists each folder before its contents, so the reverse order deletes files first
      // and every folder is empty when its turn comes.
      try (var files = Files.walk(dir.toPath())) {
         files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
   }

   /** The portal's site: site.xml, a feature jar naming the plug-in's feature type and install handler, and a
    *  plug-in archive holding data.zip and the link programs. */
   static void makeSite(File site) throws IOException {
      // Absolute https URLs on localhost make the update manager fetch the feature and archive
      // through the portal rather than from disk.
      String url = "https://localhost/GNUToolchain/";
      String jar = FEATURE + "_1.0.0.jar";
      new File(site, "features").mkdirs();
      new File(site, "plugins").mkdirs();
      Files.writeString(new File(site, "site.xml").toPath(),
            "<site type=\"com.calvonex.arm_none_eabi.cdt.debug.core.site\">\n"
            + " <feature url=\"" + url + "features/" + jar + "\" id=\"" + FEATURE + "\" version=\"1.0.0\"/>\n"
            + " <archive path=\"plugins/" + jar + "\" url=\"" + url + "plugins/" + jar + "\"/>\n</site>\n");
      zip(new File(site, "features/" + jar), "feature.xml", ("<feature id=\"" + FEATURE + "\" version=\"1.0.0\""
            + " type=\"com.calvonex.arm_none_eabi.cdt.debug.core.feature\">\n"
            + " <install-handler handler=\"com.calvonex.arm_none_eabi.cdt.debug.core.installHandler\"/>\n"
            + " <plugin id=\"" + FEATURE + "\" version=\"1.0.0\"/>\n</feature>\n").getBytes());
      File data = new File(site, "data.zip");
      // Pairs of entry name and content; a null content makes an entry with no data, used for the
      // folder entries ending in "/". The "../outside.txt" entry is checked by the install test to
      // leave nothing beside root.
      zip(data, "../outside.txt", "outside\n".getBytes(), "arm-none-eabi/", null, "arm-none-eabi/bin/", null,
            "arm-none-eabi/bin/arm-none-eabi-gcc", "#!/bin/sh\necho gcc\n".getBytes(), "arm-none-eabi/share/", null,
            "arm-none-eabi/share/readme.txt", "Read me.\n".getBytes());
      // Each link program appends its own path ($0) to links.log in the folder given as its first
      // argument, so the order of runs can be read back.
      String links = "#!/bin/sh\necho \"$0\" >> \"$1/links.log\"\n";
      // The plug-in jar carries data.zip and the link programs. The loose data.zip is deleted
      // afterwards because it is needed only inside the jar.
      zip(new File(site, "plugins/" + jar), "data.zip", Files.readAllBytes(data.toPath()),
            "create-links-i686-pc-linux-gnu", links.getBytes(), "remove-links-i686-pc-linux-gnu", links.getBytes(),
            "create-links-i686-mingw32.exe", links.getBytes());
      data.delete();
   }

   private static void zip(File file, Object... entries) throws IOException {
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
         // Steps two at a time through name and content pairs; an odd number of arguments makes
         // entries[i + 1] go out of bounds.
         for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            if (entries[i + 1] != null)
               out.write((byte[]) entries[i + 1]);
         }
      }
   }

   // What the stand-in's file handler logged while body ran (also printed).
   private static String logged(Callable<?> body) throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The auto-flushing stream captures everything printed while body runs; finally restores
      // System.out and reprints the capture even if body throws.
      System.setOut(new PrintStream(printed, true));
      try {
         body.call();
      } finally {
         System.setOut(out);
         System.out.print(printed);
      }
      return printed.toString();
   }

   private static void credentials(String username, String password) {
      System.setProperty("com.calvonex.portal.username", username);
      System.setProperty("com.calvonex.portal.password", password);
   }

   // The messages of e and its causes.
   private static String messages(Throwable e) {
      StringBuilder all = new StringBuilder();
      // Follows getCause, and where that is null, a CoreException's status exception, so causes
      // wrapped in an IStatus are reached. For example, a CoreException whose status holds X,
      // whose cause is Y, yields three lines.
      for (Throwable t = e; t != null; t = t.getCause() != null ? t.getCause()
            : t instanceof CoreException ? ((CoreException) t).getStatus().getException() : null)
         all.append(t.getMessage()).append('\n');
      return all.toString();
   }

   @Test
   public void fetchesTheSiteThroughThePortal() throws Exception {
      // Not verified (no properties; the login wizard finds no workbench): the local site as it is.
      TestPortal.forgetCredentials();
      System.clearProperty("com.calvonex.portal.username");
      // With the username cleared and credentials forgotten, nothing is verified, and the local
      // site comes back with no features.
      ISite site = UpdateExample.localSite(root);
      assertTrue(site instanceof CSSite);
      assertEquals(0, site.getFeatureReferences().length);
      // A refusal by the portal.
      credentials("alice", "wrong");
      // A wrong password makes the portal's login error surface in the cause chain of the
      // CoreException.
      CoreException e = assertThrows(CoreException.class, () -> UpdateExample.localSite(root));
      assertTrue(messages(e), messages(e).contains("CSSiteFactory error:Could not log in: "
            + "roundup.cgi.exceptions.LoginError: Invalid login\n"));

      credentials("alice", "wonderland");
      // Expected line order: the site.xml GET, the site line, the feature jar GET, the feature
      // line, then the plug-in jar GET.
      String[] log = logged(() -> UpdateExample.run(new String[0])).split("\n");
      assertTrue(log[0], log[0].startsWith("alice GET /GNUToolchain/eclipse_feature?@action=get_site_xml&"));
      // The byte count logged for the site.xml request must equal the size of the file on disk.
      assertTrue(log[0], log[0].endsWith(": 200 " + new File(dir, "site/site.xml").length() + " bytes"));
      assertTrue(log[1], log[1].startsWith("site: " + local.toURI())); // (site.xml appended once it was read)
      assertTrue(log[1], log[1].endsWith(" (" + CSSite.class.getName() + "), 1 features"));
      assertTrue(log[2], log[2].startsWith("alice GET /GNUToolchain/features/" + FEATURE + "_1.0.0.jar: 200 "));
      assertEquals("feature: " + FEATURE + "_1.0.0 from https://localhost/GNUToolchain/features/" + FEATURE
            + "_1.0.0.jar", log[3]);
      assertTrue(log[4], log[4].startsWith("alice GET /GNUToolchain/plugins/" + FEATURE + "_1.0.0.jar: 200 "));
   }

   // The feature from the portal, installed into the install folder's configured site as the update manager does.
   private static IFeature install(IConfiguredSite target) throws Exception {
      credentials("alice", "wonderland");
      // Installs the first feature of the portal site with no verification listener and no
      // progress monitor, then returns the installed feature.
      return target.install(UpdateExample.localSite(root).getFeatureReferences()[0].getFeature(null), null, null)
            .getFeature(null);
   }

   private static Properties registry() throws IOException {
      Properties registry = new Properties();
      // The install handler keeps feature id to version in this file under root; it is absent when
      // no feature is installed.
      try (FileInputStream in = new FileInputStream(new File(root, "uninstall/registry-arm_none_eabi.properties"))) {
         registry.load(in);
      }
      return registry;
   }

   @Test
   public void installsAndRemovesTheFeature() throws Exception {
      List<String> logged = new ArrayList<>();
      // Collects every logged status message so the unknown-host warnings can be checked.
      ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
      Platform.addLogListener(listener);
      try {
         IConfiguredSite target = UpdateExample.installSite(root);
         IFeature installed = install(target);
         File gcc = new File(root, "arm-none-eabi/bin/arm-none-eabi-gcc");
         File readme = new File(root, "arm-none-eabi/share/readme.txt");
         assertEquals("Read me.\n", Files.readString(readme.toPath()));
         assertTrue(gcc.isFile());
         // The "../outside.txt" entry of data.zip must not be written to root's parent folder.
         assertFalse(new File(root.getParentFile(), "outside.txt").exists());
         assertEquals("1.0.0", registry().getProperty(FEATURE));
         // This host (not x86 Windows, Linux or Mac OS X) has no link programs.
         assertTrue(logged.contains("Warning: Unknown host. Link creation program will not run."));

         // After this change, removal deletes the unchanged gcc together with its folder, but the
         // changed readme stays.
         Files.writeString(readme.toPath(), "Changed.\n");
         // The feature is unconfigured before it is removed, in the same order as in the other
         // tests.
         target.unconfigure(installed);
         target.remove(installed, null);
         assertFalse(gcc.getParentFile().exists());
         assertTrue(readme.isFile());
         assertEquals(null, registry().getProperty(FEATURE));
         assertTrue(logged.contains("Warning: Unknown host. Link removal program will not run."));
      } finally {
         // Removing the listener in finally keeps later tests' messages out of this list.
         Platform.removeLogListener(listener);
      }
   }

   @Test
   public void removalAndUnpackErrorsFailTheRemovalAndTheInstall() throws Exception {
      IConfiguredSite target = UpdateExample.installSite(root);
      IFeature installed = install(target);
      // An unreadable data.zip at removal: the removal fails (the update manager disables the feature and
      // reports it), the files and the registry entry stay.
      File data = new File(root, "eclipse/plugins/" + FEATURE + "_1.0.0/data.zip");
      // The original bytes are kept so the archive can be restored and the feature removed cleanly
      // afterwards.
      byte[] zip = Files.readAllBytes(data.toPath());
      Files.writeString(data.toPath(), "not a zip\n");
      CoreException e = assertThrows(CoreException.class, () -> target.unconfigure(installed));
      assertTrue(messages(e), messages(e).contains("Error removing files"));
      assertTrue(new File(root, "arm-none-eabi/bin/arm-none-eabi-gcc").isFile());
      assertEquals("1.0.0", registry().getProperty(FEATURE));
      // With data.zip restored, the feature is configured again and then fully removed, so the
      // unpack check below starts from no install.
      Files.write(data.toPath(), zip);
      target.configure(installed);
      target.unconfigure(installed);
      target.remove(installed, null);
      // A file where data.zip has a folder: unpacking fails, and so does the install.
      File folder = new File(root, "arm-none-eabi/bin");
      folder.getParentFile().mkdirs();
      // A plain file named bin sits where data.zip needs a folder, so unpacking cannot create
      // arm-none-eabi/bin.
      Files.writeString(folder.toPath(), "not a folder\n");
      e = assertThrows(CoreException.class, () -> install(target));
      assertTrue(messages(e), messages(e).contains("Error unpacking zipfile"));
      // Deleting the blocking file and removing the feature leaves root clear for later tests.
      folder.delete();
      target.unconfigure(installed);
      target.remove(installed, null);
   }

   @Test
   public void remoteArchiveReadTwiceGivesItsWholeContentEachTime() throws Exception {
      credentials("alice", "wonderland");
      File jar = new File(dir, "site/plugins/" + FEATURE + "_1.0.0.jar");
      CSJarContentReference ref = new CSJarContentReference("plugin",
            new URL("https://localhost/GNUToolchain/plugins/" + jar.getName()));
      // Two reads through the same reference must each return the whole jar, not the remainder of
      // an earlier stream.
      for (int i = 0; i < 2; i++)
         try (InputStream in = ref.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(jar.toPath()), in.readAllBytes());
         }
   }

   @Test
   public void linkProgramsByHostSuffix() throws Exception {
      Files.deleteIfExists(new File(root, "links.log").toPath());
      String arch = System.getProperty("osgi.arch");
      // Makes the handler pick the i686-pc-linux-gnu link programs; the old value is restored in
      // finally.
      System.setProperty("osgi.arch", "x86"); // Linux on x86: the i686-pc-linux-gnu programs
      try {
         IConfiguredSite target = UpdateExample.installSite(root);
         IFeature installed = install(target);
         target.unconfigure(installed);
         target.remove(installed, null);
      } finally {
         System.setProperty("osgi.arch", arch);
      }
      File plugin = new File(root, "eclipse/plugins/" + FEATURE + "_1.0.0");
      // The create program runs on install and the remove program on removal, each once; the mingw
      // program never runs.
      assertEquals(List.of(plugin + "/create-links-i686-pc-linux-gnu", plugin + "/remove-links-i686-pc-linux-gnu"),
            Files.readAllLines(new File(root, "links.log").toPath()));
   }

   @Test
   public void siteTypeMatching() throws Exception {
      // Takes the site factory registered for this site type in the extension registry, as the
      // update manager would.
      CSSiteFactory factory = (CSSiteFactory) Platform.getExtensionRegistry().getConfigurationElementsFor(
            "org.eclipse.update.core", "siteTypes", "com.calvonex.arm_none_eabi.cdt.debug.core.site")[0]
            .createExecutableExtension("class");
      assertTrue(factory.canParseSiteType("com.calvonex.arm_none_eabi.cdt.debug.core.site"));
      assertFalse(factory.canParseSiteType("org.eclipse.update.core.http"));
      // Only the plug-in's own site type matches; another type and null are both refused.
      assertFalse(factory.canParseSiteType(null));
      // The portal's site.xml must name the plug-in's site type too.
      File xml = new File(dir, "site/site.xml");
      String site = Files.readString(xml.toPath());
      // Renaming the type in site.xml makes the factory refuse the site. The original text is
      // written back in finally so later tests see a valid site.
      Files.writeString(xml.toPath(), site.replace("com.calvonex.arm_none_eabi.cdt.debug.core.site", "other"));
      try {
         credentials("alice", "wonderland");
         CoreException e = assertThrows(CoreException.class, () -> UpdateExample.localSite(root));
         assertTrue(messages(e), messages(e).contains("The Site Factory of type \"com.calvonex.arm_none_eabi.cdt.debug"
               + ".core.site\" cannot access the Site \"" + local.toURI() + "site.xml\". [" + InvalidSiteTypeException.class.getName()));
      } finally {
         Files.writeString(xml.toPath(), site);
      }
   }

   @Test
   public void verifierAcceptsOnlyCSJarContentReference() throws Exception {
      credentials("alice", "wonderland");
      IFeature feature = UpdateExample.localSite(root).getFeatureReferences()[0].getFeature(null);
      IVerifier verifier = feature.getFeatureContentProvider().getVerifier();
      File jar = new File(dir, "site/features/" + FEATURE + "_1.0.0.jar");
      // The update manager's own check: the test's feature jar is not signed.
      assertEquals(IVerificationResult.TYPE_ENTRY_NOT_SIGNED,
            verifier.verify(feature, new CSJarContentReference("feature", jar), true, null).getVerificationCode());
      // A plain JarContentReference for the same jar is refused with an exception instead.
      CoreException e = assertThrows(CoreException.class,
            () -> verifier.verify(feature, new JarContentReference("feature", jar), true, null));
      assertTrue(e.getMessage(), e.getMessage().startsWith("Reference is not CSJarContentReference"));
   }
}
