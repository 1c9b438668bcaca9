package com.calvonex.target.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;

import com.calvonex.portal.TestPortalSocketFactory;
import com.calvonex.target.PortalCredentials;
import com.calvonex.portalstub.PortalStandIn;

/**
 * The portal stand-in on port 443 for the license and credentials tests (one at a time: each test class stops
 * its stand-in after it, as the other portal tests do). Accounts bob:builder, carol:cookies, dave:diver and erin:eagle (one a test, so that each logs in afresh).
 */
public class TestPortal
{
    private static PortalStandIn portal;

    public static void start() throws Exception
    {
        File dir = Files.createTempDirectory("portal").toFile();
        // Each start makes a new self-signed key pair for localhost in a new temporary directory;
        // keytool must exit with 0.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", dir + "/portal.p12",
            "-storepass", "portal-pass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Files.write(new File(dir, "accounts").toPath(), List.of("bob:builder", "carol:cookies", "dave:diver", "erin:eagle"));
        portal = new PortalStandIn(new File(dir, "portal.p12"), "portal-pass", new File(dir, "accounts"));
        portal.start();
        // Points the plug-in's portal connection at the local portal.
        System.setProperty("com.calvonex.portal.SGXXPortalConnection.host", "localhost");
        // In the IDE the plug-in's connection trusts the JVM's trust store (README: javax.net.ssl.trustStore);
        // here the key-store form is used, so that this certificate is trusted whatever an earlier test did.
        Protocol.registerProtocol("https", new Protocol("https",
            new TestPortalSocketFactory(dir + "/portal.p12", "portal-pass"), PortalStandIn.PORT));
    }

    public static void stop() throws Exception
    {
        portal.stop();
        // Removing the registration returns https to its default handling for later tests.
        Protocol.unregisterProtocol("https");
        forgetCredentials();
    }

    /** Credentials verified in this JVM (the wizard's login keeps them) are forgotten, as in a new IDE session. */
    public static void forgetCredentials() throws Exception
    {
        // "verified" is a static field, so clearing it makes the next getCredentials log in again.
        Field verified = PortalCredentials.class.getDeclaredField("verified");
        verified.setAccessible(true);
        verified.set(null, false);
    }
}
