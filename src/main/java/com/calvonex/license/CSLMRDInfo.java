package com.calvonex.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

/**
 * The CSLMRDInfo class holds vendor-specific data for the CSLMRD
 * vendor daemon.
 */
public class CSLMRDInfo extends VendorInfo implements FlexlmConstants {

   // vendor encryption seeds
   private static final int[] encryptionSeeds = new int[] {
      0x00000000, 0x00000000
   };

   // vendor keys
   private static final int[] vendorKeys = new int[] {
      0x00000000, 0x00000000, 0x00000000, 0x00000000
   };

   // cro keys
   private static final int[] croKeys = new int[] {
       0x00000000, 0x00000000
   };

   // constructor
   public CSLMRDInfo() throws FlexlmException {
      // The superclass constructor may throw FlexlmException, which this constructor passes on to
      // the caller.
      super();
   }

   // overrides VendorInfo
   public String getVendorName() {
      return "CSLMRD";
   }

   // returns a flex public key based on the index
   public PublicKey getPublicKey(int index) {
      // Only indexes 2, 3 and 4 have a key; any other index returns null.
      PublicKey pub_key = null;
      switch (index) {
      case 2:
          pub_key = new FlexlmPublicKey(getVendorName(), "45AE2BBAD61082BD52A360426448D83C");
          break;
      case 3:
          pub_key = new FlexlmPublicKey(getVendorName(), "46B3F8F0C1A06F872ABAECADC1AFD78CF77840631BA1");
          break;
      case 4:
          pub_key = new FlexlmPublicKey(getVendorName(), "46EAEEB511AA58654116AB58DC2DB69EBBC31D35A7C1D8C324733DB582BB2C");
          break;
      }
      return pub_key;
   }
   
   // overrides VendorInfo
   public int[] getEncryptionSeeds() {
      // Returns a copy so callers cannot change the shared static array; the vendor and cro key
      // getters below do the same.
      return encryptionSeeds.clone();
   }

   // overrides VendorInfo
   public int[] getVendorKeys() {
      return vendorKeys.clone();
   }

   // overrides VendorInfo
   public int[] getCroKeys() {
      return croKeys.clone();
   }

   // specifies the default strength
   public int getDefaultStrength() {
       return 3;
   }
}
