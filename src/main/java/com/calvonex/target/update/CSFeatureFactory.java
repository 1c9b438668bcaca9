package com.calvonex.target.update;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.core.BaseFeatureFactory;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.Utilities;

/**
 * Builds features whose content is served through CSFeatureContentProvider.
 */
public class CSFeatureFactory extends BaseFeatureFactory {
    /*
     * @see BaseFeatureFactory#createFeature(URL, ISite, IProgressMonitor)
     */
    public IFeature createFeature(URL url, ISite site, IProgressMonitor pm)
            throws CoreException {
        
        Feature feature = null;
        URL baseURL = null;
        InputStream is = null;
        IFeatureContentProvider fcp = null;
        ContentReference manifest = null;
        
        try {
            // 1- Create the content provider pointing to the URL
                fcp = new CSFeatureContentProvider(url, site);

            // 2 - get the feature manifest from the URL location and parse it
                manifest = fcp.getFeatureManifestReference(null);
                is = manifest.getInputStream();
                feature = (Feature) parseFeature(is);
                // Provider and site are attached, and resolve runs, before markReadOnly, while the
                // feature can still be changed.
                feature.setFeatureContentProvider(fcp);
                feature.setSite(site);
                
            // 3 - get the base URL
                try {
                    // Resolving "." against the manifest URL gives its directory, e.g.
                    // .../features/f/feature.xml gives .../features/f/. If that fails, resolve
                    // receives null as both base URLs.
                    baseURL = new URL(manifest.asURL(), ".");
                } catch (Exception e) {
                    baseURL = null;
                }
    
            // 4 - call the feature.resolve procedure to finish the configuration
            //     The base URL is passed for children creation  
                feature.resolve(baseURL, baseURL);
                feature.markReadOnly();
            
        } catch (Exception e) {
        	// Any failure is printed and wrapped, including a ClassCastException when parseFeature
        	// returns something that is not a Feature.
        	e.printStackTrace();
            throw Utilities.newCoreException("Creating feature", e);
        } finally {
            // 5 - close the input stream
            try {
                // The stream is closed on success and on failure. Close errors are dropped so they
                // cannot hide the original exception.
                if (is != null)
                    is.close();
            } catch (Exception e) {
                // ignore exception
            }
        }
        return feature;
    }
}
