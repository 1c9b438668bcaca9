/* Stand-in for FlexLM's VendorInfo (FlexLM is not served by any registry): only what the plug-in calls. */
package com.macrovision.flexlm;

/** Vendor data; a subclass names the vendor daemon. */
public abstract class VendorInfo {
   public VendorInfo() throws FlexlmException {
   }

   public abstract String getVendorName();

   /** Host IDs are always read from this machine (java.net); the switch and library path change nothing. */
   public void useNativeHostIds(boolean use, String libraryPath) {
   }
}
