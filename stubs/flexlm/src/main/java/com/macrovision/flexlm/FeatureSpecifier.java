/* Stand-in for FlexLM's FeatureSpecifier (FlexLM is not served by any registry): only what the plug-in calls. */
package com.macrovision.flexlm;

public class FeatureSpecifier {
   final String feature;
   final String version;

   public FeatureSpecifier(String feature, String version) {
      this.feature = feature;
      this.version = version;
   }
}
