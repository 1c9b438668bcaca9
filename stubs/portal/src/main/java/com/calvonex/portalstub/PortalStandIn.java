/* Stand-in for the vendor's support portal (not reachable): XML-RPC over HTTPS on port 443 of this machine, under
 * /GNUToolchain/, as com.calvonex.portal.PortalConnection calls it. Accounts come from a file, a login sets a
 * session cookie, and it keeps what it is sent (users, subscriptions, releases, docs, manifests). Every license
 * request is refused. */
package com.calvonex.portalstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs an HTTPS server whose one context sends each POST under PATH through the Apache XML-RPC
 * stream server, and every other request to a replaceable GET handler. The handler mapping returns
 * this object for any method name, so execute logs the caller and the outcome while call picks the
 * action by name. Each request's HttpExchange rides in the Call config, which lets login set the
 * session cookie and lets later calls find their user. The synchronized methods call and user
 * share the sessions map under this object's lock. The constructor reads the accounts and the key
 * store and binds the port, and start begins serving.
 */
public class PortalStandIn implements XmlRpcHandler {
   public static final int PORT = 443;
   public static final String PATH = "/GNUToolchain/";
   static final String COOKIE = "portal_session";

   private final Map<String, String> accounts = new HashMap<>();
   private final Map<String, String> sessions = new HashMap<>();
   // What the portal was sent, as the XML-RPC maps it received (ids from 1).
   public final Map<String, Map<?, ?>> users = new LinkedHashMap<>();
   public final Map<String, Map<?, ?>> subscriptions = new LinkedHashMap<>();
   public final List<Map<?, ?>> releases = new ArrayList<>();
   public final List<Map<?, ?>> docs = new ArrayList<>();
   public final List<String> manifests = new ArrayList<>();
   public final List<String> announced = new ArrayList<>();

   private final PrintStream log = System.out;
   private final HttpsServer server;
   private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() { };
   // Plain GETs under PATH (site.xml, files) go here; none are served unless main is given a files folder.
   private HttpHandler getHandler = exchange -> {
      log.println("GET " + exchange.getRequestURI() + ": not found");
      reply(exchange, 404, "not found: " + exchange.getRequestURI());
   };

   /** Accounts file: one "username:password" a line; "#" starts a comment line. */
   public PortalStandIn(File keyStore, String keyPassword, File accountsFile)
         throws IOException, GeneralSecurityException {
      for (String line : Files.readAllLines(accountsFile.toPath())) {
         int colon = line.indexOf(':');
         if (!line.startsWith("#") && colon > 0)
            accounts.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(keyStore)) {
         store.load(in, keyPassword.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, keyPassword.toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);

      server = HttpsServer.create(new InetSocketAddress(PORT), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext(PATH, this::handle);
      xmlRpc.setHandlerMapping(method -> this);
      // Faults are the portal's answers, not server errors: the one line per call is enough.
      xmlRpc.setErrorLogger(new XmlRpcErrorLogger() {
         public void log(String msg, Throwable t) { }
      });
   }

   public void start() {
      server.start();
      log.println("portal stand-in: https://localhost:" + PORT + PATH + " (" + accounts.size() + " accounts)");
   }

   public void stop() {
      server.stop(0);
   }

   /** Serves the plain GETs under PATH with handler (which may check {@link #user(HttpExchange)}). */
   public void serveGets(HttpHandler handler) {
      getHandler = handler;
   }

   /** The user logged in by the request's session cookie, or null. */
   public synchronized String user(HttpExchange exchange) {
      for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
         for (String cookie : cookies.split("[;,]")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE))
               return sessions.get(pair[1].replace("\"", ""));
         }
      return null;
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         if (exchange.getRequestMethod().equals("POST"))
            xmlRpc.execute(new Call(exchange), new Connection(exchange));
         else
            getHandler.handle(exchange);
      } catch (XmlRpcException e) {
         log.println("bad request: " + e.getMessage());
      } finally {
         exchange.close();
      }
   }

   private static void reply(HttpExchange exchange, int status, String text) throws IOException {
      byte[] body = text.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
   }

   // XmlRpcServer hands this config to the request, so a method can reach its HTTP exchange (cookies).
   static class Call extends XmlRpcHttpRequestConfigImpl {
      final HttpExchange exchange;

      Call(HttpExchange exchange) {
         this.exchange = exchange;
      }
   }

   static class Connection implements ServerStreamConnection {
      private final HttpExchange exchange;

      Connection(HttpExchange exchange) {
         this.exchange = exchange;
      }

      public InputStream newInputStream() {
         return exchange.getRequestBody();
      }

      public OutputStream newOutputStream() throws IOException {
         exchange.getResponseHeaders().set("Content-Type", "text/xml");
         exchange.sendResponseHeaders(200, 0);
         return exchange.getResponseBody();
      }

      public void close() { }
   }

   public Object execute(XmlRpcRequest request) throws XmlRpcException {
      HttpExchange exchange = ((Call) request.getConfig()).exchange;
      String method = request.getMethodName();
      Map<?, ?> args = request.getParameterCount() > 0 && request.getParameter(0) instanceof Map
         ? (Map<?, ?>) request.getParameter(0) : Map.of();
      String who = method.equals("login") ? String.valueOf(args.get("username")) : user(exchange);
      try {
         Object result = call(method, args, exchange);
         log.println(who + " " + method + ": " + result);
         return result;
      } catch (XmlRpcException e) {
         log.println(who + " " + method + ": " + e.getMessage());
         throw e;
      }
   }

   private synchronized Object call(String method, Map<?, ?> args, HttpExchange exchange) throws XmlRpcException {
      if (method.equals("login")) {
         String user = String.valueOf(args.get("username"));
         if (!accounts.containsKey(user) || !accounts.get(user).equals(args.get("password")))
            throw fault("LoginError", "Invalid login");
         String session = UUID.randomUUID().toString();
         sessions.put(session, user);
         exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
         return "logged in";
      }
      if (user(exchange) == null)
         throw fault("Unauthorised", "You are not logged in");
      switch (method) {
      case "reseller_create_user":
         for (String key : new String[] { "realname", "address", "street_address1", "city", "country" })
            if (!args.containsKey(key) || "".equals(args.get(key)))
               throw fault("FormError", "Required " + key + " not supplied");
         String user = String.valueOf(users.size() + 1);
         users.put(user, args);
         return user;
      case "reseller_create_subscription":
         if (!users.containsKey(args.get("customer")))
            throw fault("NotFound", "No customer " + args.get("customer"));
         if (!String.valueOf(args.get("seats")).matches("[1-9][0-9]*"))
            throw fault("FormError", "Seats must be a positive number, not " + args.get("seats"));
         String subscription = String.valueOf(subscriptions.size() + 1);
         subscriptions.put(subscription, args);
         return subscription;
      case "upload_release":
         releases.add(args);
         return "release " + releases.size() + " recorded, packages " + Arrays.toString((Object[]) args.get("packages"));
      case "upload_release_docs":
         docs.add(args);
         return "docs " + docs.size() + " recorded, docs " + Arrays.toString((Object[]) args.get("docs"));
      case "upload_release_by_manifest":
         String manifest = String.valueOf(args.get("manifest"));
         manifests.add(manifest);
         return "manifest " + manifests.size() + " recorded, " + manifest.lines().count() + " lines"
            + (Boolean.TRUE.equals(args.get("delay")) ? ", announcement delayed" : "");
      case "announce_release":
         for (Map<?, ?> release : releases)
            if (Arrays.asList((Object[]) release.get("packages")).contains(args.get("filename"))) {
               announced.add((String) args.get("filename"));
               return "announced " + args.get("filename");
            }
         throw fault("NotFound", "No uploaded release lists package '" + args.get("filename") + "'");
      case "download_license":
         throw fault("Unauthorised", "No license is issued for host IDs "
                     + Arrays.toString((Object[]) args.get("host_ids")));
      case "reseller_get_license":
         if (!subscriptions.containsKey(args.get("subscription")))
            throw fault("NotFound", "No subscription " + args.get("subscription"));
         throw fault("Unauthorised", "No license is issued for subscription " + args.get("subscription"));
      default:
         throw fault("NotFound", "No method " + method);
      }
   }

   private static XmlRpcException fault(String kind, String text) {
      return new XmlRpcException("roundup.cgi.exceptions." + kind + ": " + text);
   }

   public static void main(String[] args) throws Exception {
      if (args.length != 3 && args.length != 4) {
         System.err.println("usage: PortalStandIn <key-store> <key-store-password> <accounts-file> [files-folder]");
         System.exit(2);
      }
      PortalStandIn portal = new PortalStandIn(new File(args[0]), args[1], new File(args[2]));
      if (args.length == 4)
         portal.serveGets(new PortalFiles(portal, new File(args[3]).getAbsoluteFile()));
      portal.start();
   }
}
