/*
 * Provides a command-line and programmatic client for a web portal over HTTPS. It combines an
 * XML-RPC channel with plain GET and POST requests, and both share one multithreaded HttpClient.
 * executeCommandLine parses the global options; processCommandLine then registers a custom socket
 * factory when a non-default host is configured, and logs in. The remaining arguments name a
 * command that executeCommand dispatches. Credentials and an authenticated flag kept on the
 * instance let later login calls skip the remote request until the credentials change, and
 * subclasses supply the host property name, the base path and usually more commands.
 */
package com.calvonex.portal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public abstract class PortalConnection
{
  private static final String defaultHost = "support.portal.example";

  /**
   * One HttpClient serves GET and POST requests and also the XML-RPC transport, so HTTP state it
   * holds, such as cookies, applies to both paths.
   */
  private HttpClient httpClient = null;
  /**
   * Created lazily by getXmlRpcClient on the first XML-RPC call and reused afterwards.
   */
  private XmlRpcClient xmlClient = null;

  private String username = "";
  private String password = "";
  /**
   * True only after the remote login call returned without an exception for the credentials stored
   * in the two fields above.
   */
  private boolean hasAuthenticated = false;

  protected PortalConnection ()
  {
    MultiThreadedHttpConnectionManager connectionManager =
      new MultiThreadedHttpConnectionManager ();
    httpClient = new HttpClient (connectionManager);
    hasAuthenticated = false;
  }

  public void
  executeCommandLine (String[] args) throws PortalException
  {
    Options options = new Options ();
    addCommandLineOptions (options);
    try
      {
        // Passing true stops parsing at the first non-option argument, so the command name and its
        // own arguments stay in the argument list; for example '-u U -p P request-license -h H'
        // leaves [request-license, -h, H]. A missing -u or -p makes parse throw, which is wrapped
        // below.
        CommandLine line = new GnuParser ().parse (options, args, true);
        processCommandLine (line);

	List<String> rest = line.getArgList ();
	if (rest.isEmpty ())
	  throw new PortalException ("Command not specified.");

        String command = rest.get (0);
        // The command name is dropped: [request-license, -h, H] gives the command [-h, H], and an
        // empty array when only the name was given.
        String[] command_args = rest.subList (1, rest.size ())
                                    .toArray (new String[0]);
        executeCommand (command, command_args);
      }
    catch (PortalException e)
      {
        // Rethrown unchanged so the general handler below does not wrap it a second time.
        throw e;
      }
    catch (Exception e)
      {
        throw new PortalException (e);
      }
  }

  protected void
  addCommandLineOptions (Options options)
  {
    // Both credentials are required, so parsing fails before any network call when either is
    // missing; the key-store options are read only for a non-default host.
    Option user_opt = new Option ("u", "user", true, "portal username");
    user_opt.setRequired (true);
    options.addOption (user_opt);
    Option password_opt = new Option ("p", "password", true,
                                      "portal password");
    password_opt.setRequired (true);
    options.addOption (password_opt);
    options.addOption (new Option ((String)null, "key-store", true,
                                   "key-store file"));
    options.addOption (new Option ((String)null, "key-password", true,
                                   "key-store password"));
  }

  //----------------------------------------------------------------------
  // When a host other than the default one is used, the
  // com.calvonex.portal.TestPortalSocketFactory class is registered
  // instead of the default socket factory.
  //----------------------------------------------------------------------
  protected synchronized void
  processCommandLine (CommandLine line) throws Exception
  {
    // Registration must come before login, because the login request opens the first connection.
    // Protocol.registerProtocol fills a static registry, so the replacement factory applies to
    // every HttpClient in the JVM that uses this scheme.
    if (!defaultHost.equals (getHost())) {
      String key_store = line.getOptionValue ("key-store");
      TestPortalSocketFactory factory;
      if (key_store != null) {
        String key_password = line.getOptionValue ("key-password");
        factory = new TestPortalSocketFactory (key_store, key_password);
      } else {
        factory = new TestPortalSocketFactory ();
      }
      Protocol protocol = new Protocol (getScheme(), factory, getPort());
      Protocol.registerProtocol (getScheme(), protocol);
    }
    username = line.getOptionValue ("user");
    password = line.getOptionValue ("password");
    login (username, password);
  }

  /**
   * No-argument form used by doGet, doGetRaw, doPost and loginCommand to make sure a login with
   * the stored credentials has happened before each request.
   */
  protected synchronized void
  login () throws PortalException {
    login (username, password);
  }

  public synchronized void
  login (String username, String password) throws PortalException {
    // Changing either credential invalidates the cached login so a fresh login request is sent;
    // the same credentials after a success return without any network call.
    if (!this.username.equals (username) || !this.password.equals (password))
      hasAuthenticated = false;
    if (!hasAuthenticated) {
      HashMap map = new HashMap ();
      map.put ("username", username);
      map.put ("password", password);
      try {
        // The remote login method takes one struct with username and password keys; any failure,
        // including client creation errors, becomes a PortalException carrying the cause.
        executeXmlRpcMethod ("login", new Object[] { map });
      } catch (Exception e) {
        throw new PortalException ("Could not log in: " + e.getMessage (), e);
      }
      // State is updated only after the call succeeds, so a failed login leaves hasAuthenticated
      // false and the next call tries again.
      this.username = username;
      this.password = password;
      hasAuthenticated = true;
    }
  }

  public void
  executeCommand (String command, String[] args) throws PortalException
  {
    try
      {
        // The base class knows only 'login'; subclasses check their own names first and fall back
        // to this method.
        if (command.equals ("login"))
          loginCommand (args);
        else
          throw new PortalException ("unknown command: " + command);
      }
    catch (PortalException e)
      {
        throw e;
      }
    catch (Exception e)
      {
        throw new PortalException (e);
      }
  }

  public void
  loginCommand (String[] args) throws HttpException, IOException,
    PortalException
  {
    // The arguments are ignored; the command only logs in with the stored credentials, so an
    // authentication failure is its error.
    login ();
  }
  
  public String
  doGet (String path) throws HttpException, IOException, PortalException {
    login ();
    // The path is resolved against the portal base URI and passed unescaped (false), so the URI
    // class escapes it; a relative path such as 'issue1' is appended after the base path, while
    // one starting with '/' replaces it.
    String uri = new URI (getURI (), path, false).toString ();
    GetMethod get = new GetMethod (uri);
    return doHttpMethod (get);
  }

  //
  // This class holds a reference to the original HTTP
  // method and connection so we can release it
  // when the portal input stream is done with it.
  //
  public class PortalInputStream extends BufferedInputStream {

    /**
     * Its connection stays held while the body is read, so callers must close the stream to give
     * the connection back to the pool.
     */
    protected GetMethod get = null;

    public PortalInputStream(GetMethod get, InputStream ins)
      throws IOException
    {
      super (ins);
      this.get = get;
    }

    @Override
    public void
    close () throws IOException
    {
      super.close();
      get.releaseConnection ();
    }
  }

  public InputStream
  doGetRaw (URL raw) throws HttpException, IOException, PortalException {
    login ();
    // Only the user info, escaped path and escaped query of the given URL are kept; scheme, host
    // and port always come from this connection, so a URL ending in /files/a.tar?x=1 is requested
    // as that path and query on the portal host.
    URI uri = new URI (getScheme (), raw.getUserInfo (), getHost(), getPort());
    uri.setEscapedPath (raw.getPath ());
    uri.setEscapedQuery (raw.getQuery ());
    GetMethod method = new GetMethod(uri.toString ());
    httpClient.executeMethod (method);

    // The connection is not released here; the returned stream holds it until the caller closes
    // it.
    PortalInputStream is = new PortalInputStream (method,
                                                  method.getResponseBodyAsStream ());
    return is;
  }

  //----------------------------------------------------------------------
  // Run a remote command.
  //----------------------------------------------------------------------
  protected Object
  runRemoteCommand (String command, Option[] option_table, String[] args)
    throws XmlRpcException, ParseException, PortalException
  {
    Options options = new Options ();
    for (int i = 0; i < option_table.length; i++)
      options.addOption (option_table[i]);
     
    return runRemoteCommand (command, options, args);
  }

  protected Object
  runRemoteCommand (String command, Options options, String[] args)
    throws XmlRpcException, ParseException, PortalException
  {
    // A missing required option makes parse throw a ParseException before any remote call is made.
    CommandLine line = new GnuParser ().parse (options, args, true);
    HashMap map = new HashMap ();
    // Every declared option becomes one struct entry, whether given or not, keyed by its long name
    // with '-' turned into '_'; each option passed here therefore needs a long name.
    for (Object o : options.getOptions ()) {
      Option opt = (Option) o;
      String long_opt = opt.getLongOpt ();
      String name = long_opt.replace('-','_');
      // Multi-value options get a plural key holding a string array, empty when absent: '--host-id
      // A --host-id B' becomes host_ids = [A, B].
      if (opt.hasArgs ()) {
	String[] values = line.getOptionValues (long_opt);
	if (values == null)
	  values = new String[0];
	map.put (name + "s", values);
      } else if (opt.hasArg ()) {
	// A single-value option maps to its value, or to an empty string when absent, so the server
	// always sees the key.
	String value = line.getOptionValue (long_opt);
	if (value == null)
	  value = new String();
	map.put (name, value);
      } else {
	// A flag without an argument maps to a Boolean telling whether it was given.
	map.put (name, line.hasOption (long_opt));
      }
    }
    return executeXmlRpcMethod (command, new Object[] { map });
  }

  protected Object
  executeXmlRpcMethod (String method, Object[] params)
    throws XmlRpcException, PortalException
  {
    XmlRpcClient xc;
    try {
      // Client creation failures, such as an unparsable base URL, are reported as PortalException,
      // while errors from the call itself propagate as XmlRpcException.
      xc = getXmlRpcClient ();
    } catch (Exception e) {
      throw new PortalException ("Could not create XML-RPC client", e);
    }
    return xc.execute (method, params);
  }

  //----------------------------------------------------------------------
  // HTTP methods for non-Xmlrpc interfaces.
  //----------------------------------------------------------------------
  protected String
  doPost (ArrayList<NameValuePair> form)
    throws java.io.IOException, PortalException
  {
    login ();
    // Only this overload logs in first; the array overloads below send the request directly.
    return doPost (form.toArray (new NameValuePair[form.size ()]));
  }
  
  protected String
  doPost (NameValuePair[] form) throws IOException
  {
    // An empty path resolves to the portal base URI, so the form is posted to the base path
    // itself.
    return doPost ("", form);
  }
  
  protected String
  doPost (String path, NameValuePair[] form) throws IOException
  {
    String uri = new URI (getURI (), path, false).toString ();
    PostMethod post = new PostMethod (uri);
    post.setRequestBody (form);
    return doHttpMethod (post);
  }

  private String
  doHttpMethod (HttpMethodBase method) throws IOException
  {
    try {
    httpClient.executeMethod (method);

    InputStream is = method.getResponseBodyAsStream ();
    // No charset is given, so the platform default decodes the body.
    BufferedReader br = new BufferedReader (new InputStreamReader (is));

    String inputLine;
    StringBuilder builder = new StringBuilder ();
    // readLine strips '\n', '\r' or '\r\n' and each line is rebuilt with '\n', so a non-empty
    // result always ends with a newline.
    while ((inputLine = br.readLine()) != null) {
      builder.append (inputLine);
      builder.append ('\n');
    }

    return builder.toString ();
    } finally {
      // The connection is released whether the body was read or the request failed.
      method.releaseConnection ();
    }
  }
  
  protected void
  addFormValue (ArrayList<NameValuePair> form, String field, String value)
  {
    form.add (new NameValuePair (field, value));
  }

  protected void
  addFormValues (ArrayList<NameValuePair> form, String field, String[] values)
  {
    // A null array adds nothing; otherwise each value becomes its own pair under the same field
    // name, as repeated form fields.
    if (values == null)
      return;
    for (String value: values)
      addFormValue (form, field, value);
  }

  //----------------------------------------------------------------------
  // Portal URIs
  //----------------------------------------------------------------------
  public URI getURI ()
  {
    try {
      // Rebuilt on every call from the four getters, so a change of the host system property shows
      // up here but not in an XML-RPC client already created.
      return new URI (getScheme (), (String)null, getHost(), getPort(), getPath());
    } catch (URIException e) {
      // URIException is checked, so it is turned into an Error to keep getURI free of throws
      // clauses.
      throw new Error ("Invalid URI", e);
    }
  }
  
  // Return the URI as a string.
  public String
  getURIAsString ()
  {
    return getURI ().toString ();
  }
  
  public String
  getRegistrationURLAsString ()
  {
    // The suffix is appended directly, so getPath must end with '/' for a well-formed URL, as the
    // subclass path does.
    return getURIAsString () + "user?@template=register";
  }

  public String
  getSupportRequestURLAsString ()
  {
    return getURIAsString () + "issue?@template=submit";
  }

  protected String
  getScheme ()
  {
    // Always use HTTPS.
    return new String(HttpsURL.DEFAULT_SCHEME);
  }

  protected String
  getHost ()
  {
    // The system property named by the subclass selects the portal
    // host; without it the default host is used.
    return System.getProperty(getHostProperty(), defaultHost);
  }

  /**
   * Names the system property read by getHost; a host other than the default there makes
   * processCommandLine switch socket factories.
   */
  protected abstract String getHostProperty ();

  protected int
  getPort ()
  {
    return HttpsURL.DEFAULT_PORT;
  }

  protected Option
  newOption (String opt, String longOpt, boolean hasArg,
             String description, boolean isRequired, boolean multiple)
  {
    Option o = new Option (opt, longOpt, hasArg, description);
    o.setRequired (isRequired);
    // Unlimited values make runRemoteCommand send the option as an array under a plural key.
    if (multiple)
      o.setArgs (Option.UNLIMITED_VALUES);
    return o;
  }

  protected Option
  newOption (String opt, String longOpt, boolean hasArg,
             String description, boolean isRequired)
  {
    return newOption (opt, longOpt, hasArg, description, isRequired, false);
  }
  
  private synchronized XmlRpcClient
  getXmlRpcClient () throws URIException, MalformedURLException {
    // Created once under the lock; the server URL is fixed from getURIAsString at that moment.
    if (xmlClient == null) {
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl ();
      config.setServerURL (new URL(getURIAsString ()));

      xmlClient = new XmlRpcClient ();
      XmlRpcCommonsTransportFactory factory =
          new XmlRpcCommonsTransportFactory (xmlClient);
      // The transport reuses the shared HttpClient, so XML-RPC calls share its connection pool and
      // HTTP state with doGet and doPost.
      factory.setHttpClient (httpClient);
      xmlClient.setTransportFactory (factory);

      xmlClient.setConfig (config);
    }

    return xmlClient;
  }

  /**
   * Base path of the portal on the host, placed into getURI.
   */
  protected abstract String getPath();

  protected void
  doMain (String[] args) {
    try {
      // On PortalException the message goes to standard error and the JVM exits with status 1;
      // runtime exceptions are not caught here.
      executeCommandLine (args);
    }
    catch (PortalException e) {
      System.err.println ("error: " + e.getMessage ());
      System.exit (1);
    }
  }
}
