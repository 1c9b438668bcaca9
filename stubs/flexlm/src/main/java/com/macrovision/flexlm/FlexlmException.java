/* Stand-in for FlexLM's FlexlmException (FlexLM is not served by any registry): only what the plug-in calls. */
package com.macrovision.flexlm;

public class FlexlmException extends Exception {
   private static final long serialVersionUID = 1L;

   public FlexlmException(String message) {
      super(message);
   }

   public FlexlmException(String message, Throwable cause) {
      super(message, cause);
   }
}
