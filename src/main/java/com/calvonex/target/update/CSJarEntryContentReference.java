package com.calvonex.target.update;

import java.util.jar.JarEntry;

import org.eclipse.update.core.JarEntryContentReference;

/**
 * JarEntryContentReference
 * 
 * Reference to an entry inside a CSJarContentReference
 */
public class CSJarEntryContentReference extends JarEntryContentReference {
	
	/**
	 * The containing archive reference and the entry, kept exactly as passed to the constructor.
	 */
	private CSJarContentReference jarContentReference;
	private JarEntry entry;
	
	/**
	 * JarEntryContentReference
	 * 
	 * @param id 
	 * @param jarContentReference 
	 * @param entry
	 * 
	 */
	public CSJarEntryContentReference(String id, CSJarContentReference jarContentReference, JarEntry entry) {
		super(id, jarContentReference, entry);
		this.jarContentReference = jarContentReference;
		this.entry = entry;
	}
}
