/* Stand-in for FlexLM's FlexlmListException (FlexLM is not served by any registry): only what the plug-in calls. */
package com.macrovision.flexlm;

/** One failure per license source tried. */
public class FlexlmListException extends FlexlmException {
   private static final long serialVersionUID = 1L;

   private final FlexlmException[] exceptions;

   public FlexlmListException(FlexlmException[] exceptions) {
      super(exceptions.length + " license sources failed");
      this.exceptions = exceptions.clone();
   }

   public FlexlmException[] getExceptionList() {
      return exceptions.clone();
   }
}
