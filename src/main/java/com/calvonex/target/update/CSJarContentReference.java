package com.calvonex.target.update;

import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.target.Portal;
import com.calvonex.target.PortalCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.JarContentReference;

/**
 * JarContentReference
 * 
 * Extends JarContentReference to allow direct access to Jar file
 */
public class CSJarContentReference extends JarContentReference {
	
	/**
	 * Opened and logged in on the first remote read, then reused by this reference; access goes
	 * through synchronized methods.
	 */
	private SGXXPortalConnection connection = null;
	
	/**
	 * Only one of url and file is set, depending on which constructor ran.
	 */
	private String id;
	private URL url;
	private File file;
	
	/**
	 * JarContentReference constructor
	 * 
	 * @param id - reference identifier
	 * @param file - the file being referenced
	 */
	public CSJarContentReference(String id, File file) {
		super(id, file);
		this.file = file;
		this.id = id;
	}

	/**
	 * JarContentReference constructor
	 * 
	 * @param id - reference identifier
	 * @param url - the file being referenced
	 */
	public CSJarContentReference(String id, URL url) {
		super(id, url);
		this.url = url;
		this.id = id;
	}
	
	/**
	 * JarContentReference constructor
	 * 
	 * @param id - reference identifier
	 * @param file - the file being referenced
	 * @param tempLocal - denotes whether the file is a temp file or not
	 */
	public CSJarContentReference(String id, File file, boolean tempLocal) {
			this(id, file);
			setTempLocal(tempLocal);
	}
	
	/**
	 * Returns a stream for reading the content.
	 * 
	 * @return A readable stream.
	 * @throws IOException An input/output exception.
	 */
	public synchronized InputStream getInputStream() throws IOException {		
		// A local file takes priority over a URL.
		if (file != null) {
			// Return InputStream for local file
			return new FileInputStream(file);
		} else if (url != null) {
			// Return InputStream for remote file
			InputStream ins;
			try {
				if (connection == null) {
					connection = Portal.getConnection();
					HashMap credentials = PortalCredentials.getCredentials();
					connection.login((String) credentials.get("username"), (String) credentials.get("password"));				
				}
				ins = connection.doGetRaw(url);
			} catch (Exception e) {
				// Portal errors are wrapped so callers see only IOException.
				throw new IOException(e);
			}
			return ins;
		}
        // Reached when neither a file nor a URL was given, e.g. a URL constructor called with
        // null.
        throw new IOException("getInputStream");	
	}
	
	  /**
     * Returns a stream for reading the content.
     * @param offset the initial byte count to be ignored
     *
     * @return A readable stream skipping the offset size of bytes.
     * @throws IOException An input/output exception.
     */
    synchronized InputStream getPartialInputStream(long offset) throws IOException {
        InputStream in = getInputStream();
        in.skip(offset);
        return in;
}
    
    /**
     * Creates a new content reference for this type.
     *
     * @param id reference identifier
     * @param file absolute path location of the content
     * @return CSJarContentReference marked as temp local
     */
    public ContentReference createContentReference(String id, File file) {
        // A local reference of this type marked as temporary.
        CSJarContentReference jar = new CSJarContentReference(id, file);
        jar.setTempLocal(true); //this content is used as temp local, it is typically retrieved
        return jar;
    }
    
    /**
     * Returns the size of the content.
     * @return always -1, the size is not calculated
     * @throws IOException
     */
    public long getInputSize() throws IOException {
        // -1 means the size is unknown.
        return -1;
    }
    
    /**
     * Returns the last modified date of the referenced content.
     * @return always 0, the date is not calculated
     */
    public long getLastModified() {
        // 0 means the modification time is unknown.
        return 0;
    }

}
