/*
 * Sets up the generic license checker with two fixed strings and a license folder found beside the
 * Eclipse install.
 */
package com.calvonex.target.license;

import com.calvonex.license.LicenseChecker;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class EclipseLicenseChecker extends LicenseChecker
{
    public EclipseLicenseChecker() {
        super("ide_ARM_EABI", "20080926", getLicenseDir());
    }
    
    protected final static String getLicenseDir() {
        File f = new File(Platform.getInstallLocation().getURL().getPath());
        // The folder sits beside the install directory: an install at /opt/ide/eclipse gives
        // /opt/ide/license/arm-none-eabi.
        return f.getParent() + File.separator + "license" + File.separator + "arm-none-eabi";
    }
}
