/* Stand-in for FlexLM's FlexlmPublicKey (FlexLM is not served by any registry): only what the plug-in calls.
   Nothing here verifies a signature, so the key text is not kept. */
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey {
   private static final long serialVersionUID = 1L;

   public FlexlmPublicKey(String vendor, String hex) {
   }

   public String getAlgorithm() {
      return "FLEXlm";
   }

   public String getFormat() {
      return null;
   }

   public byte[] getEncoded() {
      return null;
   }
}
