/*
 * Declares a license check against the plugin that reports success as a boolean.
 */
package com.calvonex.target;

public interface ILicenseCheckerUI 
{
    boolean checkLicense(SGPPPlugin plugin) throws Exception;  
}
