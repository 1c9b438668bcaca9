package com.calvonex.target.update;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteContentProvider;
import org.eclipse.update.core.IVerificationResult;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.Verifier;
import org.eclipse.update.internal.core.FeaturePackagedContentProvider;

/**
 * Feature content provider whose archive references are CSJarContentReference objects turned into
 * local copies, and whose verifier accepts only that reference type.
 */
public class CSFeatureContentProvider extends
		FeaturePackagedContentProvider {
	/** Content reference of local content */
	private CSJarContentReference localManifest = null;
	private CSJarContentReference[] localFeatureFiles = new CSJarContentReference[0];

	boolean continueOnError = false;

	/**
	 * CSFeatureContentProvider constructor
	 * 
	 * @param url - location of the feature content
	 * @param site - site of the feature
	 */
	public CSFeatureContentProvider(URL url, ISite site) {
		super(url, site);
	}

    /**
     * Verification result.
     * <p>
     * This class may be instanciated; it is not intended to be subclassed. 
     * </p>
     */
	public class CSVerificationResult implements IVerificationResult {
		/**
		 * Reference to the content to verify
		 */
		ContentReference content = null;
		/**
		 * Reference to the feature to verify
		 */
		IFeature feature = null;

		/**
		 * True means the object to be verified is a feature
		 */
		boolean isFeature;

		/**
		 * Stores the arguments as given with no null checks, so getFeature and getContentReference
		 * can return null.
		 */
		public CSVerificationResult(
				IFeature feature,
				ContentReference content,
				boolean isFeature) {
			this.feature = feature;
			this.content = content;
			this.isFeature = isFeature;
		}
		/**
		 * Overrides the action so the verifier can be aware if the result was
		 * taken from a cache or not. Should return 'false' if the result of the
		 * verification was not cached. This means this is the first time that
		 * the verification result is created for the corresponding feature.
		 * (non-API method)
		 */
		public boolean alreadySeen() {
			// Always false, so every result counts as newly created rather than taken from a
			// cache.
			return false;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getContentReference()
		 */
		public ContentReference getContentReference() {
			return content;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getFeature()
		 */
		public IFeature getFeature() {
			return feature;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getSignerInfo()
		 */
		public String getSignerInfo() {
			// Signer, text and verifier info are the same fixed string whatever the content or
			// feature.
			return "CalvoNex";
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getText()
		 */
		public String getText() {
			return "CalvoNex";
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getVerificationCode()
		 */
		public int getVerificationCode() {
			// Always reports the content as verified
			return TYPE_ENTRY_SIGNED_RECOGNIZED;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getVerificationException()
		 */
		public Exception getVerificationException() {
			// Never carries an exception, so a caller gets no failure detail from this result.
			return null;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#getVerifierInfo()
		 */
		public String getVerifierInfo() {
			return "CalvoNex";
		}
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerificationResult#isFeatureVerification()
		 */
		public boolean isFeatureVerification() {
			return isFeature;
		}
	}

	/**
	 * Delegates only when the content is a CSJarContentReference. Any other type, including null
	 * (instanceof is false for null), ends in a CoreException.
	 */
	public class CSVerifier extends Verifier {
		/* (non-Javadoc)
		 * @see org.eclipse.update.core.IVerifier#verify(org.eclipse.update.core.IFeature, org.eclipse.update.core.ContentReference, boolean, org.eclipse.update.core.InstallMonitor)
		 */
		public IVerificationResult verify(
				IFeature feature,
				ContentReference content,
				boolean isFeatureVerification,
				InstallMonitor monitor)
				throws CoreException {
			// The qualified super call reaches the inherited getVerifier, not the override below.
			// The override returns a new CSVerifier, so calling it here would recurse without end.
			if (content instanceof CSJarContentReference) {
				// The update manager's own verifier checks the archive's signatures and integrity
				return CSFeatureContentProvider.super.getVerifier().verify(feature, content, isFeatureVerification, monitor);
			} else {
		    	String message = "Reference is not CSJarContentReference";
		    	// The wrapped Exception is freshly made and carries no cause beyond the message.
		    	throw Utilities.newCoreException(message, new Exception());
			}
		}
	}
	
	/**
	 * Returns verifier
	 * 
	 * @return Verifier
	 */
	public IVerifier getVerifier() throws CoreException {
		// A new verifier on each call; it holds no state.
		return new CSVerifier();
	}

	/**
	 * Always returns exactly one reference: a local copy of the feature archive at getURL().
	 */
	public ContentReference[] getFeatureEntryArchiveReferences(
			InstallMonitor monitor)
			throws CoreException {
		// The array's runtime element type is CSJarContentReference. Storing any other
		// ContentReference subtype at index 0 raises ArrayStoreException.
		ContentReference initial[] = new CSJarContentReference[1];
		// Stays empty when no feature is set yet; the reference identifier is then "".
		String feature = "";
		try {
			if (getFeature() != null)
				feature = getFeature().getVersionedIdentifier().toString();
			initial[0] = asLocalReference(new CSJarContentReference(feature, getURL()), monitor);
			return initial;
		} catch (IOException e) {
			throw Utilities.newCoreException("Not found.", e);
		}
	}
	
	/**
	 * Get the references to a specific plugin content. The returned
	 * array contains one local reference to the plugin archive.
	 * 
	 * @param pluginEntry
	 *            the plugin entry
	 * @param monitor
	 *            the progress monitor
	 * @return content reference for the plugin
	 * @see org.eclipse.update.core.IFeatureContentProvider#getPluginEntryArchiveReferences(IPluginEntry,
	 *      InstallMonitor)
	 */
	public ContentReference[] getPluginEntryArchiveReferences(
			IPluginEntry pluginEntry,
			InstallMonitor monitor)
			throws CoreException {

		ContentReference initial[] = null;

		URL siteURL = null;
		String pluginURL = null;

		// The path identifier is both the reference id and the key used to look up the archive URL
		// on the site.
		pluginURL = getPathID(pluginEntry);

		ISite activeSite = null;
		// Each null link (no feature, no site, no site content provider) leaves siteURL null. The
		// reference then has neither file nor URL, and reading it fails in getInputStream.
		if (getFeature() != null)
			activeSite = getFeature().getSite();

		ISiteContentProvider scp = null;
		if (activeSite != null)
			scp = activeSite.getSiteContentProvider();
		if (scp != null)
			siteURL = scp.getArchiveReference(pluginURL);

		initial = new ContentReference[1];

		try {
			initial[0] = retrieveLocalJar(new CSJarContentReference(pluginURL, siteURL), monitor);
			return initial;
		} catch (IOException e) {
			throw Utilities.newCoreException("Not found.", e);
		}
	}
	
	/**
	 * Retrieves remote and converts it to a local
	 * 
	 * @param remote CSJarContentReference
	 * @param monitor Install Monitor
	 * @return ContentReference
	 * @throws IOException 
	 */
	private ContentReference retrieveLocalJar (CSJarContentReference remote, InstallMonitor monitor) throws IOException, CoreException {
		ContentReference converted = null;
		try {
			// FileNotFoundException must be caught before IOException because it is a subclass. A
			// CoreException from the conversion is wrapped again, so callers see it nested.
			converted = asLocalReference(remote, monitor);
		} catch(FileNotFoundException e) {
	    	throw Utilities.newCoreException("Not found.", e);
		} catch(IOException e) {
	    	throw Utilities.newCoreException("IO Error.", e);			
		} catch (CoreException e) {
	    	throw Utilities.newCoreException("Core Exception.", e);
		}
		
		return converted;
	}
	
	public void setContinueOnError (boolean flag) {
		// Not supported; the flag is ignored
	}
}
