/*
 * Accepts every plugin as licensed without checking anything.
 */
package com.calvonex.target;

public class LicenseCheckerDummy implements ILicenseCheckerUI 
{    
    public boolean checkLicense(SGPPPlugin plugin) throws Exception
    {
        return true;
    }
}
