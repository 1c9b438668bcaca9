package com.calvonex.license;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.HostId;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.VendorInfo;

import java.util.ArrayList;
import java.util.List;

public class LicenseChecker
{
	private String feature;
	private String version;
	private String path;

	private VendorInfo vinfo;
	private License license;

	// HostId types we support
	public final static int HOSTID_ETHER = 2, HOSTID_DISK_SERIAL_NUM = 11;

	/**
	 * Construct a new LicenseChecker object.
	 * @param feature The name of the feature.
	 * @param version The version of the feature.
	 * @param path The path to the license file or servers.
	 */
	public LicenseChecker(String feature, String version, String path)
	{
		this.feature = feature;
		this.version = version;
		this.path = path;
	}

	/**
	 * Check out the license.
	 * @throws FlexlmException if an error occurred.
	 */
	public void check() throws FlexlmException
	{
		try {
			FeatureSpecifier fs = new FeatureSpecifier(feature, version);
			license = new License(fs, path, getVendorInfo(), null);
			// Checks out a count of one.
			license.checkout(1);
		} catch (FlexlmException e) {
			// Clear the field on failure so finalize never checks in a license that was not
			// checked out; the original exception is rethrown unchanged.
			license = null;
			throw e;
		}
	}

	// Return the host OS
	private String hostOS()
	{
		try {
			String name = System.getProperty("os.name");
			if (name.indexOf("Linux") != -1)
				return "Linux";
			if (name.indexOf("Windows") != -1)
				return "Windows";
			if (name.toLowerCase().startsWith("mac os x"))
				return "Mac OS X";
		} catch (Exception e) {}
		// Empty result when os.name matches none of the names or reading it throws, so isWindows
		// is then false.
		return "";
	}
	
	// Return true if we are running on Windows, false otherwise
	private boolean isWindows()
	{
		if (hostOS() == "Windows")
			return true;
		return false;
	}

	// Add all the valid hostids in HOSTIDS to VALIDS
	private static void addValidHostIds(List<HostId> valids, HostId[] hostids)
	{
		// Invalid or non-unique hostids
		final String baddies[] = {
			"000000000000", "ffffffffffff"
		};

		// For all the hostids
		for (int i = 0; i < hostids.length; i++) {
			HostId hostid = hostids[i];
			String hid = hostid.toString();

			// Look for invalid or non-unique hostids
			int j;
			// Stops at the first bad entry that begins with this hostid's text; j reaching
			// baddies.length means no entry matched.
			for (j = 0; j < baddies.length && !baddies[j].startsWith(hid); ++j)
				;

			// Add it if valid
			if (j == baddies.length)
				valids.add(hostid);
		}
	}

	/**
	 * Fetch valid/unique host ids that can be used with current OS.
	 * @return an array of HostId objects.
	 * @throws FlexlmException if an error occurred.
	 */
	public HostId[] getHostIDs() throws FlexlmException
	{
		// Get the vendor info
		VendorInfo vinfo = getVendorInfo();
		ArrayList hostids = new ArrayList();

		// If we are on Windows, then add the disk serial number hostids
		if (isWindows())
			addValidHostIds(hostids, HostId.getCurrentTypeHostIds(HOSTID_DISK_SERIAL_NUM, vinfo, null));

		// Add the ether address hostids
		addValidHostIds(hostids, HostId.getCurrentTypeHostIds(HOSTID_ETHER, vinfo, null));

		// Never returns null; the array is empty when no valid ids were found.
		return (HostId[]) hostids.toArray(new HostId[0]);
	}

	/**
	 * To make sure a flexlm license is not leaked, do a finalize check that
	 * closes the license.
	 */
	protected void finalize() throws Throwable
	{
		// Check in the license
		if (license != null) {
			// A failed check-in is ignored so that super.finalize still runs.
			try {
				license.checkin();
				license = null;
			} catch (FlexlmException e) {
			}
		}
		super.finalize();
	}

	// Return the VendorInfo object
	private VendorInfo getVendorInfo() throws FlexlmException
	{
		// Built once and reused by check and getHostIDs; native hostids are enabled before first
		// use.
		if (vinfo == null) {
			vinfo = new CSLMRDInfo();
			vinfo.useNativeHostIds(true, null);
		}
		return vinfo;
	}

	/**
	 * Check out the license by specifying feature FEATURE and VERSION, and
	 * give LMGR path PATH.
	 */
	public final static void main(String[] args)
	{
		// Expects three arguments in the order feature, version, path; fewer throw
		// ArrayIndexOutOfBoundsException.
		String feature = args[0];
		String version = args[1];
		String path = args[2];

		LicenseChecker checker = new LicenseChecker(feature, version, path);
		try {
			System.out.println("Your Host IDs are:");
			HostId[] hostids = checker.getHostIDs();
			if (hostids.length != 0) {
				for (int i = 0; i < hostids.length; ++i) {
					System.out.println(hostids[i].toString());
				}
			} else System.out.println("  None");

			checker.check();
			System.out.println("License checked.");
		} catch (FlexlmListException e) {
			// A list exception prints each contained message; both error paths exit with status 1.
			FlexlmException[] exceptions = e.getExceptionList();
			if (exceptions.length != 0) {
				for(int i = 0; i < exceptions.length; ++i) {
					System.out.println(exceptions[i].getMessage());
				}
			} else System.out.println("Unknown error");
			System.exit(1);
		} catch (FlexlmException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
