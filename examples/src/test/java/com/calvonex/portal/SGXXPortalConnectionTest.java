/*
 * Runs the portal client's command line against a PortalStandIn server on this machine and checks
 * two things: what the client printed, and what the server recorded in its announced, manifests,
 * docs, users and subscriptions collections. Class setup makes a temp directory holding a PKCS12
 * key pair from the JDK keytool and a one-line account file, starts the server, and points the
 * client at localhost through a system property. Every command goes through run, which captures
 * System.out. The Caught subclass intercepts executeXmlRpcMethod instead, so option-to-map
 * translation is checked without a server.
 */
package com.calvonex.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calvonex.portalstub.PortalStandIn;

/** The portal client's commands against the portal stand-in on port 443 of this machine. */
public class SGXXPortalConnectionTest {
   /**
    * Prefix of each message for a request the server refuses as unauthorised; tests append the
    * expected detail text.
    */
   private static final String REFUSED = "roundup.cgi.exceptions.Unauthorised: ";
   private static PortalStandIn portal;
   private static File dir;

   @BeforeClass
   public static void startPortal() throws Exception {
      // Holds the key store, the account file and, later, a manifest; stopPortal removes them.
      dir = Files.createTempDirectory("portal").toFile();
      // Uses the keytool of the running JDK (java.home) to make an RSA key pair for CN=localhost;
      // run hands the same store and password to the client.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", dir + "/portal.p12",
            "-storepass", "portal-pass").inheritIO().start();
      // A nonzero keytool exit means there is no key store, so setup stops here instead of failing
      // later at server start.
      assertEquals(0, keytool.waitFor());
      // One user:password line; run always logs in as this user, so any other password is refused.
      Files.write(new File(dir, "accounts").toPath(), List.of("alice:wonderland"));
      portal = new PortalStandIn(new File(dir, "portal.p12"), "portal-pass", new File(dir, "accounts"));
      portal.start();
      // The property named for the client's host sends every client command to this machine.
      System.setProperty("com.calvonex.portal.SGXXPortalConnection.host", "localhost");
   }

   @AfterClass
   public static void stopPortal() {
      portal.stop();
      // Files go first because File.delete does not remove a directory that still has entries.
      for (File file : dir.listFiles())
         file.delete();
      dir.delete();
   }

   // The client's command line as its main runs it (less the exit), logged in as alice: what it printed.
   private static String run(String password, String... command) throws PortalException {
      // Copied into an ArrayList because List.of is immutable and the command words are appended
      // next.
      List<String> args = new java.util.ArrayList<>(List.of("-u", "alice", "-p", password,
            "--key-store", dir + "/portal.p12", "--key-password", "portal-pass"));
      args.addAll(Arrays.asList(command));
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Autoflush, so everything printed is in the buffer when the command returns.
      System.setOut(new PrintStream(printed, true));
      try {
         new SGXXPortalConnection().executeCommandLine(args.toArray(new String[0]));
      } finally {
         // Restored in finally, so a command that throws does not leave later tests printing into
         // a dead buffer.
         System.setOut(out);
      }
      // Trimmed so printed ids, such as a new customer or subscription, can be passed straight
      // back as arguments.
      return printed.toString().trim();
   }

   @Test
   public void login() throws Exception {
      // With the right password login returns quietly; only the wrong one below throws.
      run("wonderland", "login");
      PortalException e = assertThrows(PortalException.class, () -> run("wrong", "login"));
      // doMain prints "error: " and this, then exits 1
      assertEquals("Could not log in: roundup.cgi.exceptions.LoginError: Invalid login", e.getMessage());
   }

   @Test
   public void requestLicenseIsRefused() {
      // Two values after -i: the refusal lists both in list form, so -i takes several host IDs.
      PortalException e = assertThrows(PortalException.class, () -> run("wonderland", "request-license",
            "-h", "linux", "-a", "arm", "-o", "eabi", "-i", "00163e123456", "00163e654321"));
      assertEquals(REFUSED + "No license is issued for host IDs [00163e123456, 00163e654321]", e.getMessage());
   }

   @Test
   public void releasePublishing() throws Exception {
      // Uploaded first so the announce below names a file the server knows.
      run("wonderland", "upload-release", "-a", "arm", "-o", "eabi", "-v", "2008q3-41", "-t", "release",
          "-e", "professional", "--package", "arm-none-eabi.bin", "arm-none-eabi.tar.bz2");
      run("wonderland", "announce-release", "-f", "arm-none-eabi.tar.bz2");
      assertTrue(portal.announced.contains("arm-none-eabi.tar.bz2"));
      PortalException e = assertThrows(PortalException.class,
            () -> run("wonderland", "announce-release", "-f", "unlisted.bin"));
      assertTrue(e.getMessage(), e.getMessage().startsWith("roundup.cgi.exceptions.NotFound: "));

      File manifest = new File(dir, "manifest");
      // Files.write ends each line with a newline, which is why the text the server stored ends in
      // "\n".
      Files.write(manifest.toPath(), List.of("release 2008q3-41", "package arm-none-eabi.bin"));
      run("wonderland", "upload-release-by-manifest", manifest.getPath());
      // The last entry is read because the collection may hold entries from earlier calls.
      assertEquals("release 2008q3-41\npackage arm-none-eabi.bin\n", portal.manifests.get(portal.manifests.size() - 1));

      run("wonderland", "upload-release-docs", "-a", "arm", "-o", "eabi", "-v", "2008q3-41", "-e", "professional",
          "--doc", "getting-started.pdf");
      // The --doc values arrive as an array under the "docs" key.
      assertArrayEquals(new Object[] { "getting-started.pdf" }, (Object[]) portal.docs.get(portal.docs.size() - 1).get("docs"));
   }

   @Test
   public void resellerCommands() throws Exception {
      // The command prints the new customer's id, which keys portal.users and becomes the -c
      // argument below.
      String customer = run("wonderland", "reseller-create-user", "-n", "Ada Lovelace", "-a", "ada@example.com",
            "--street-address1", "1 Main St", "--city", "London", "--country", "GB");
      assertEquals("Ada Lovelace", portal.users.get(customer).get("realname"));
      String subscription = run("wonderland", "reseller-create-subscription", "-c", customer, "-h", "linux",
            "-a", "arm", "-o", "eabi", "-e", "professional", "-s", "5", "-i", "PO-1001");
      assertEquals(customer, portal.subscriptions.get(subscription).get("customer"));
      PortalException e = assertThrows(PortalException.class,
            () -> run("wonderland", "reseller-get-license", "-s", subscription, "-h", "00163e123456"));
      // Refusal text ends with the subscription id returned by the previous command.
      assertEquals(REFUSED + "No license is issued for subscription " + subscription, e.getMessage());
   }

   // The client with its XML-RPC call caught: the method and the map it sends.
   private static class Caught extends SGXXPortalConnection {
      /**
       * Method name of the most recent call; each call overwrites it.
       */
      String method;
      /**
       * First parameter of the most recent call, read as the option map.
       */
      Map<?, ?> map;

      @Override
      protected Object executeXmlRpcMethod(String method, Object[] params) {
         this.method = method;
         map = (Map<?, ?>) params[0];
         // These tests read only method and map, never this return value.
         return "1";
      }
   }

   @Test
   public void optionsBecomeMapKeys() throws Exception {
      Caught pc = new Caught();
      // -e takes two values, and -p alone is the private flag.
      pc.uploadReleaseCommand(new String[] { "-a", "arm", "-o", "eabi", "-v", "1", "-t", "release",
            "-e", "professional", "personal", "-p", "--package", "a.bin" });
      assertEquals("upload_release", pc.method);
      // -t is sent under the package_type key.
      assertEquals("release", pc.map.get("package_type"));
      assertArrayEquals(new Object[] { "professional", "personal" }, (Object[]) pc.map.get("editions"));
      // No customers option still yields an empty array, not a missing key.
      assertArrayEquals(new Object[0], (Object[]) pc.map.get("customers"));
      assertEquals(Boolean.TRUE, pc.map.get("private"));
      pc.uploadReleaseDocsCommand(new String[] { "-a", "arm", "-o", "eabi", "-v", "1", "-e", "professional",
            "--doc", "a.pdf" });
      // A second call replaces map: the docs upload without -p sends private as FALSE.
      assertEquals(Boolean.FALSE, pc.map.get("private"));
      pc.resellerCreateUserCommand(new String[] { "-n", "Ada", "-a", "ada@example.com",
            "--street-address1", "1 Main St", "--city", "London", "--country", "GB" });
      // Hyphens in long option names become underscores in map keys.
      assertEquals("1 Main St", pc.map.get("street_address1"));
      // An optional option that is not given is sent as an empty string.
      assertEquals("", pc.map.get("company"));
   }

   @Test
   public void missingOptionAndUnknownCommand() {
      PortalException e = assertThrows(PortalException.class,
            () -> new Caught().executeCommand("reseller-get-license", new String[] { "-s", "1" }));
      assertTrue(e.getMessage(), e.getMessage().endsWith("MissingOptionException: Missing required option: h"));
      e = assertThrows(PortalException.class, () -> new Caught().executeCommand("frobnicate", new String[0]));
      // An unknown command name fails with this exact message.
      assertEquals("unknown command: frobnicate", e.getMessage());
   }
}
