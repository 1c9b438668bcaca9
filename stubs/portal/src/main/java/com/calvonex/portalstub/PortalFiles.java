/* Stand-in for the vendor's support portal (not reachable): its plain GETs under /GNUToolchain/, as
 * com.calvonex.portal.PortalConnection.doGetRaw asks for them, for a logged-in session only. The update site
 * (eclipse_feature?@action=get_site_xml&...) is the folder's site.xml; any other path is that file of the folder. */
package com.calvonex.portalstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class PortalFiles implements HttpHandler {
   private final PortalStandIn portal;
   private final File folder;

   public PortalFiles(PortalStandIn portal, File folder) {
      this.portal = portal;
      this.folder = folder;
   }

   public void handle(HttpExchange exchange) throws IOException {
      String user = portal.user(exchange);
      String path = exchange.getRequestURI().getPath().substring(PortalStandIn.PATH.length());
      String query = exchange.getRequestURI().getQuery();
      File file = path.equals("eclipse_feature") && query != null && query.startsWith("@action=get_site_xml")
         ? new File(folder, "site.xml") : new File(folder, path);
      int status = user == null ? 403 : !file.isFile() || !file.toPath().normalize().startsWith(folder.toPath())
         ? 404 : 200;
      byte[] body = status == 200 ? Files.readAllBytes(file.toPath())
         : (status == 403 ? "You are not logged in" : "not found: " + path).getBytes("UTF-8");
      System.out.println(user + " GET " + exchange.getRequestURI() + ": " + status + " " + body.length + " bytes");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
   }
}
