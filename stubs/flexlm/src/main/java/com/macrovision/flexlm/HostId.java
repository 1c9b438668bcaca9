/* Stand-in for FlexLM's HostId (FlexLM is not served by any registry): only what the plug-in calls. */
package com.macrovision.flexlm;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A host ID of this machine, printed as hex digits. */
public class HostId {
   private final String id;

   private HostId(String id) {
      this.id = id;
   }

   /**
    * The host IDs of the given type on this machine. Ethernet: the MAC address of each
    * non-loopback interface that has one. Disk serial numbers are not read: none are returned.
    */
   public static HostId[] getCurrentTypeHostIds(int type, VendorInfo vinfo, Object options)
         throws FlexlmException {
      Set<String> ids = new LinkedHashSet<String>();
      if (type == FlexlmConstants.HOSTID_ETHER) {
         try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
               byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
               if (mac == null || mac.length == 0)
                  continue;
               StringBuilder hex = new StringBuilder();
               for (byte b : mac)
                  hex.append(String.format("%02x", b & 0xff));
               ids.add(hex.toString());
            }
         } catch (SocketException e) {
            throw new FlexlmException("Cannot read the network interfaces: " + e.getMessage(), e);
         }
      }
      HostId[] result = new HostId[ids.size()];
      int i = 0;
      for (String id : ids)
         result[i++] = new HostId(id);
      return result;
   }

   public String toString() {
      return id;
   }
}
