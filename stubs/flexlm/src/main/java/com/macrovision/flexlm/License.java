/* Stand-in for FlexLM's License (FlexLM is not served by any registry): only what the plug-in calls.
   It accepts no license: every checkout is refused. */
package com.macrovision.flexlm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class License {
   private final FeatureSpecifier fs;
   private final String path;

   /** PATH lists license files or directories holding *.lic files, split by the path separator. */
   public License(FeatureSpecifier fs, String path, VendorInfo vinfo, Object options) {
      this.fs = fs;
      this.path = path;
   }

   /** Always refused: without a license file in the path, or because no file is valid for this host. */
   public void checkout(int count) throws FlexlmException {
      List<File> files = new ArrayList<File>();
      for (String entry : (path == null ? "" : path).split(File.pathSeparator)) {
         File f = new File(entry);
         if (f.isFile())
            files.add(f);
         else if (f.isDirectory()) {
            File[] lics = f.listFiles((dir, name) -> name.endsWith(".lic"));
            for (File lic : lics == null ? new File[0] : lics)
               files.add(lic);
         }
      }
      String what = "feature " + fs.feature + " version " + fs.version;
      if (files.isEmpty())
         throw new FlexlmException("Cannot check out " + what + ": no license file found in the license path \""
               + path + "\".");
      FlexlmException[] refusals = new FlexlmException[files.size()];
      for (int i = 0; i < refusals.length; i++)
         refusals[i] = new FlexlmException("Cannot check out " + what + ": license file " + files.get(i)
               + " is not valid for this host.");
      if (refusals.length == 1)
         throw refusals[0];
      throw new FlexlmListException(refusals);
   }

   /** Nothing is ever checked out, so there is nothing to give back. */
   public void checkin() throws FlexlmException {
   }
}
