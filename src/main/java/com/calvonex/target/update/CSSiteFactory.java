/*
 * Builds update sites of one custom site type and fetches their descriptions through a portal
 * connection that logs in first. The constructor derives a local update-folder URL under the
 * parent of the install location, plus a remote query URL. openStream redirects any URL under that
 * local folder to the remote one when the stored credentials are verified, logs in, and fetches
 * the raw content. createSite parses that stream into a CSSite, attaches a content provider for
 * the same URL and resolves it. One connection is cached across calls and dropped after any
 * failure.
 */
package com.calvonex.target.update;

import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.target.Portal;
import com.calvonex.target.PortalCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.update.core.BaseSiteFactory;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.model.InvalidSiteTypeException;
import org.eclipse.update.core.model.SiteModel;

/**
 * A site factory to resolve and authenticate all URLs
 */
@SuppressWarnings("restriction")
public class CSSiteFactory extends BaseSiteFactory
{

  public static final String CS_SITE_TYPE = "com.calvonex.arm_none_eabi.cdt.debug.core.site";
  private static final String P_USERNAME = "";
  private static final String P_PASSWORD = "";

  /**
   * Created lazily in openStream and reset to null on error; access is guarded by openStream being
   * synchronized.
   */
  private SGXXPortalConnection connection = null;
  private String user_install_dir;
  private String roundup_url;
  private URL updateURL;

  /**
   * Constructor
   * 
   */
  public CSSiteFactory() throws CoreException
  {
    // Example: an install path of /opt/tool/eclipse/ yields /opt/tool, so the update path becomes
    // file:/opt/tool/eclipse/updates/arm-none-eabi/.
    Location installLoc = Platform.getInstallLocation();

    // Parent directory of the install location, with '/' separators as in file URLs
    user_install_dir = new File(installLoc.getURL().getPath())
        .getParentFile().getAbsolutePath().replace(File.separatorChar, '/');
    // Ensure a leading '/'
    if (user_install_dir.startsWith("/") == false)
      user_install_dir = "/" + user_install_dir;

    // Single-argument URLEncoder.encode uses the platform default charset and turns spaces into
    // '+', e.g. "IA32+Windows".
    roundup_url = "https://support.toolchain-vendor.example/GNUToolchain/eclipse_feature?@action=get_site_xml&target_arch="
        + URLEncoder.encode("ARM")
        + "&target_os="
        + URLEncoder.encode("EABI")
        + "&host_os="
        + URLEncoder.encode("IA32 Windows")
        + "&version="
        + URLEncoder.encode("Sourcery G++ 4.3-36");

    String updatePath = "file:" + user_install_dir + "/eclipse/updates/arm-none-eabi/";
    try
    {
      updateURL = new URL(updatePath);
    }
    catch (MalformedURLException e)
    {
      throw Utilities.newCoreException("MalformedURLException",e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.update.core.BaseSiteFactory#createSite(java.net.URL)
   */
  public ISite createSite(URL url) throws CoreException,
      InvalidSiteTypeException
  {
    try
    {
      CSSite site;
      // The stream is closed as soon as parsing ends, before the content provider is attached.
      try (InputStream siteStream = openStream(url))
      {
        // The cast expects the parsed model to come from createSiteMapModel below, which creates
        // CSSite instances.
        site = (CSSite) parseSite(siteStream);
      }
      CSSiteContentProvider cp = new CSSiteContentProvider(url);
      cp.setSite(site);
      site.setSiteContentProvider(cp);
      site.resolve(url, url);
      return site;
    }
    catch (MalformedURLException e)
    {
      throw Utilities.newCoreException("MalformedURLException", e);
    }
    catch (IOException e)
    {
      throw Utilities.newCoreException("IOException", e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.update.core.BaseSiteFactory#canParseSiteType(java.lang.String)
   */
  public boolean canParseSiteType(String type)
  {
    if (type == null)
      return false;
    if (type.equals(CS_SITE_TYPE))
      return true;
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.update.core.BaseSiteFactory#createSiteMapModel()
   */
  public SiteModel createSiteMapModel()
  {
    CSSite model = new CSSite();
    return model;
  }
  
  @Override
  protected synchronized InputStream openStream(URL url) throws IOException
  {
	  if (url != null)
	  {
	    	try
	    	{
	    		if (connection == null)
	    		{
	    			// Create the default connection
	    			connection = Portal.getConnection();
	    		}
	    		// Get the stored credentials
	    		HashMap credentials = PortalCredentials.getCredentials();
	    		// A missing "verified" entry fails on unboxing; the catch below turns that into an
	    		// IOException.
	    		Boolean isVerified = (Boolean) credentials.get("verified");
	    		if (isVerified)
	    		{
	    			// Matching is a plain string-prefix test, so
	    			// file:/opt/tool/eclipse/updates/arm-none-eabi/site.xml is redirected.
	    			if (url.toString().startsWith(updateURL.toString()))
	    			{
	    				url = new URL(roundup_url);
	    			}
	    			// Login runs on every open, even when the connection is reused.
	    			connection.login((String)credentials.get("username"), (String)credentials.get("password"));
	    			return connection.doGetRaw(url);
	    		}
	    	} 
	    	catch (Exception e)
	    	{
	    		// Clearing the cache makes the next call fetch a fresh connection; only the
	    		// message of the cause is kept.
	    		connection = null;
	    		throw new IOException("CSSiteFactory error:" + e.getMessage());
	    	}
	  }
	  // No URL or unverified credentials: use the default stream
      return super.openStream(url);
  }
}
