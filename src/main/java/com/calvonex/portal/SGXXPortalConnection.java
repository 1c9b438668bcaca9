/*
 * Adds release, license and reseller commands to the base connection, each taking its own
 * arguments after the command name. executeCommand maps a command name to a handler that declares
 * commons-cli options, parses the arguments and sends one XML-RPC call whose single parameter is a
 * struct. Most handlers let runRemoteCommand build the struct from every declared option, while
 * requestLicense and the manifest upload build it by hand. Handlers do not log in themselves, so
 * they rely on executeCommandLine having logged in through processCommandLine first. The host
 * comes from a system property and the base path is fixed.
 */
package com.calvonex.portal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.xmlrpc.XmlRpcException;

public class SGXXPortalConnection extends PortalConnection
{
  public
  SGXXPortalConnection ()
  {
  }

  public String
  requestLicense(String host_os, String target_arch, String target_os,
                 String[] host_ids)
    throws XmlRpcException, PortalException
  {
    // The struct keys differ from the command-line names (host_os_name rather than host_os), so
    // this map is built by hand; the remote result is cast to String.
    HashMap map = new HashMap ();
    map.put ("host_os_name", host_os);
    map.put ("target_arch_name", target_arch);
    map.put ("target_os_name", target_os);
    map.put ("host_ids", host_ids);
    return (String)executeXmlRpcMethod ("download_license",
                                        new Object[] { map });
  }

  public void
  announceReleaseCommand (String[] args)
    throws XmlRpcException, PortalException, ParseException
  {
    // Optional; when omitted, runRemoteCommand still sends filename as an empty string. The remote
    // result is discarded.
    Option filename_opt = new Option ("f", "filename", true, "package filename");

    Options options = new Options ();
    options.addOption (filename_opt);

    runRemoteCommand ("announce_release", options, args);
  }

  public void
  requestLicenseCommand (String[] args)
    throws PortalException, ParseException, XmlRpcException
  {
    Option host_os_opt = new Option ("h", "host-os", true,
                                     "host operating system");
    host_os_opt.setRequired (true);
    Option target_arch_opt = new Option ("a", "target-arch", true,
                                         "target architecture");
    target_arch_opt.setRequired (true);
    Option target_os_opt = new Option ("o", "target-os", true,
                                       "target operating system");
    target_os_opt.setRequired (true);
    Option host_id_opt = new Option ("i", "host-id", true, "host ID");
    host_id_opt.setRequired (true);
    // Unlimited values let the option repeat, '-i A -i B' giving [A, B]; being required, at least
    // one host ID must be given.
    host_id_opt.setArgs (Option.UNLIMITED_VALUES);

    Options options = new Options ();
    options.addOption (host_os_opt);
    options.addOption (target_arch_opt);
    options.addOption (target_os_opt);
    options.addOption (host_id_opt);

    // Required options are checked here, so a missing one throws ParseException before the request
    // is sent.
    CommandLine line = new GnuParser ().parse (options, args, true);
    String host_os = line.getOptionValue (host_os_opt.getLongOpt ());
    String target_arch = line.getOptionValue (target_arch_opt.getLongOpt ());
    String target_os = line.getOptionValue (target_os_opt.getLongOpt ());
    String[] host_ids = line.getOptionValues (host_id_opt.getLongOpt ());
    String key = requestLicense (host_os, target_arch, target_os, host_ids);
    // The license text returned by the server is printed as is to standard output.
    System.out.println(key);
  }

  public void
  resellerCreateUserCommand (String[] args)
    throws ParseException, PortalException, XmlRpcException
  {
    // Keys sent are the long names with '-' as '_', such as street_address1; optional fields left
    // out are sent as empty strings rather than omitted.
    Option[] option_table = {
      newOption ("n", "realname", true, "name", true),
      newOption ("a", "address", true, "email address", true),
      newOption ("c", "company", true, "organization name", false),
      newOption ((String)null, "street-address1", true,
                 "street address (line 1)", true),
      newOption ((String)null, "street-address2", true,
                 "street address (line 2)", false),
      newOption ((String)null, "city", true, "city", true),
      newOption ((String)null, "state", true, "state or province", false),
      newOption ((String)null, "zip", true, "zip or post code", false),
      newOption ((String)null, "country", true, "country", true),
      newOption ((String)null, "telephone", true, "telephone number", false)
    };

    String result = (String)runRemoteCommand ("reseller_create_user",
                                              option_table, args);
    System.out.println (result);
  }

  public void
  resellerCreateSubscriptionCommand (String[] args)
    throws ParseException, PortalException, XmlRpcException
  {
    // All seven options are required, and every value, seats included, is sent as a string because
    // runRemoteCommand does not convert types.
    Option[] option_table = {
      newOption ("c", "customer", true, "customer ID", true),
      newOption ("h", "host-os", true, "host system", true),
      newOption ("a", "target-arch", true, "target architecture", true),
      newOption ("o", "target-os", true, "target operating system", true),
      newOption ("e", "edition", true, "edition name", true),
      newOption ("s", "seats", true, "number of users", true),
      newOption ("i", "reseller-order-id", true,
                 "reseller order identifier", true)
    };

    String result = (String)runRemoteCommand ("reseller_create_subscription",
                                              option_table, args);
    System.out.println (result);
  }

  public void
  resellerGetLicenseCommand (String[] args)
    throws ParseException, PortalException, XmlRpcException
  {
    Option[] option_table = {
      newOption ("s", "subscription", true, "subscription ID", true),
      newOption ("h", "host-id", true, "FlexLM host IDs", true, true)
    };

    String result = (String)runRemoteCommand ("reseller_get_license",
                                              option_table, args);
    System.out.println (result);
  }

  public void
  uploadReleaseByManifestCommand (String[] args)
    throws FileNotFoundException, IOException, XmlRpcException,
           PortalException, ParseException
  {
    Option delay_opt = new Option ("d", "delay", false, "delay announcement");

    Options options = new Options ();
    options.addOption (delay_opt);
    CommandLine line = new GnuParser ().parse (options, args, true);
    List<String> rest = line.getArgList ();
    // The first non-option argument is the manifest path, opened relative to the working
    // directory; with no such argument get throws, which executeCommand turns into a
    // PortalException.
    String manifest = rest.get(0);

    // The whole file is read as text in the platform default charset. Every line, the last one
    // included, is ended with '\n'. The reader is closed once read.
    BufferedReader br = new BufferedReader (new FileReader(manifest));

    String inputLine;
    StringBuilder sb = new StringBuilder ();
    try {
    while ((inputLine = br.readLine()) != null) {
      sb.append (inputLine);
      sb.append ('\n');
    }
    } finally {
      br.close ();
    }

    HashMap map = new HashMap ();
    map.put ("manifest", sb.toString ());
    // Unlike runRemoteCommand, delay is added only when the flag is present, so otherwise the
    // struct lacks the key.
    if (line.hasOption (delay_opt.getLongOpt())) {
      map.put ("delay", true);
    }
    // Sends the whole manifest text as one string; the result is ignored.
    executeXmlRpcMethod ("upload_release_by_manifest", new Object[] { map });
  }

  public void
  uploadReleaseCommand (String[] args)
    throws XmlRpcException, ParseException, PortalException
  {
    Option target_arch_opt = new Option ("a", "target-arch", true,
                                         "target architecture");
    target_arch_opt.setRequired (true);
    Option target_os_opt = new Option ("o", "target-os", true,
                                       "target operating system");
    target_os_opt.setRequired (true);
    Option version_opt = new Option ("v", "version", true,
                                     "release version string");
    version_opt.setRequired (true);
    // Any string given is sent as package_type; the three kinds appear only in the help text.
    Option package_type_opt = new Option ("t", "package-type", true,
                                          "preview | release | update");
    package_type_opt.setRequired (true);
    Option editions_opt = new Option ("e", "edition", true,
                                      "editions included this release");
    editions_opt.setRequired (true);
    editions_opt.setArgs (Option.UNLIMITED_VALUES);
    Option customers_opt = new Option ("c", "customer", true,
        "customers to whom this release will be visible even without a subscription");
    customers_opt.setArgs (Option.UNLIMITED_VALUES);
    Option lic_features_opt = new Option ("l", "license-feature", true,
        "license features required for this release");
    lic_features_opt.setArgs (Option.UNLIMITED_VALUES);
    // A flag, always sent as the Boolean private; customers and license features go as the
    // customers and license_features arrays, empty when absent.
    Option private_opt = new Option ("p", "private", false,
        "release should be provided only to specified customers");

    Option package_opt = new Option ((String)null, "package", true,
                                     "package descriptor");
    package_opt.setRequired (true);
    // Package descriptors are sent as the packages array; at least one is required.
    package_opt.setArgs (Option.UNLIMITED_VALUES);

    Options options = new Options ();
    options.addOption (target_arch_opt);
    options.addOption (target_os_opt);
    options.addOption (version_opt);
    options.addOption (editions_opt);
    options.addOption (package_type_opt);
    options.addOption (customers_opt);
    options.addOption (lic_features_opt);
    options.addOption (private_opt);
    options.addOption (package_opt);

    // The order of the addOption calls does not affect the struct, which holds one key per option.
    runRemoteCommand ("upload_release", options, args);
  }

  public void
  uploadReleaseDocsCommand (String[] args)
    throws XmlRpcException, ParseException, PortalException
  {
    Option target_arch_opt = new Option ("a", "target-arch", true,
                                         "target architecture");
    target_arch_opt.setRequired (true);
    Option target_os_opt = new Option ("o", "target-os", true,
                                       "target operating system");
    target_os_opt.setRequired (true);
    Option version_opt = new Option ("v", "version", true,
				     "release version string");
    version_opt.setRequired (true);
    Option editions_opt = new Option ("e", "edition", true,
                                      "editions included this release");
    editions_opt.setRequired (true);
    editions_opt.setArgs (Option.UNLIMITED_VALUES);
    Option private_opt = new Option ("p", "private", false,
        "release should be provided only to specified customers");
    Option customers_opt = new Option("c", "customer", true,
        "customers to whom this release will be visible even without a subscription");
    customers_opt.setArgs (Option.UNLIMITED_VALUES);

    // Sent as the docs array; at least one is required.
    Option doc_opt = new Option ((String)null, "doc", true,
                                 "package descriptor");
    doc_opt.setRequired (true);
    doc_opt.setArgs (Option.UNLIMITED_VALUES);

    Options options = new Options ();
    options.addOption (target_arch_opt);
    options.addOption (target_os_opt);
    options.addOption (version_opt);
    options.addOption (editions_opt);
    options.addOption (customers_opt);
    options.addOption (private_opt);
    options.addOption (doc_opt);

    runRemoteCommand ("upload_release_docs", options, args);
  }

  @Override
  public void
  executeCommand (String command, String[] args) throws PortalException
  {
    try
      {
        // Subclass command names are checked first; anything else, including login, goes to the
        // base method, which rejects unknown names.
        if (command.equals ("announce-release"))
          announceReleaseCommand (args);
        else if (command.equals ("request-license"))
          requestLicenseCommand (args);
        else if (command.equals ("reseller-create-user"))
          resellerCreateUserCommand (args);
        else if (command.equals ("reseller-create-subscription"))
          resellerCreateSubscriptionCommand (args);
        else if (command.equals ("reseller-get-license"))
          resellerGetLicenseCommand (args);
        else if (command.equals ("upload-release"))
          uploadReleaseCommand (args);
        else if (command.equals ("upload-release-by-manifest"))
          uploadReleaseByManifestCommand (args);
        else if (command.equals ("upload-release-docs"))
          uploadReleaseDocsCommand (args);
        else
          super.executeCommand (command, args);
      }
    catch (PortalException e)
      {
        // Rethrown unchanged so it is not wrapped again below.
        throw e;
      }
    catch (XmlRpcException e)
      {
        // Only the message is kept, so server fault text reaches the user without the exception
        // wrapper.
        throw new PortalException (e.getMessage ());
      }
    catch (Exception e)
      {
        // Other failures, such as ParseException for missing options or file errors from the
        // manifest upload, are wrapped with their cause.
        throw new PortalException (e);
      }
  }

  @Override
  protected String
  getHostProperty ()
  {
    // Setting this system property, for example with -D on the java command line, selects the
    // portal host; any value other than the default host also switches to the test socket factory.
    return "com.calvonex.portal.SGXXPortalConnection.host";
  }

  @Override
  protected String
  getPath ()
  {
    // The trailing '/' lets the URL helpers append page names directly.
    return "/GNUToolchain/";
  }

  public static void main(String[] args)
  {
    // Runs one command from the arguments and exits with status 1 on a PortalException.
    SGXXPortalConnection pc = new SGXXPortalConnection ();
    pc.doMain (args);
  }
}
