/* Stand-in for FlexLM's FlexlmConstants (FlexLM is not served by any registry): only what the plug-in uses. */
package com.macrovision.flexlm;

public interface FlexlmConstants {
   // Host ID types: ethernet (MAC) address and disk serial number.
   int HOSTID_ETHER = 2;
   int HOSTID_DISK_SERIAL_NUM = 11;
}
