/*
 * Launch-configuration attribute keys, each namespaced by the MI plugin identifier;
 * Configuration.storeTo writes them and Debugger reads the URL and config-file keys.
 */
package com.calvonex.target.sprite;

import org.eclipse.cdt.debug.mi.core.MIPlugin;

public interface ConfigurationConstants
{
    /**
     * Holds the serialized device URL, configuration name and option map that restore reads back.
     */
    static final String CSL_SPRITE_CONFIG = MIPlugin.getUniqueIdentifier()+".CSL_SPRITE_CONFIG";    
    /**
     * Device URL with its options already substituted or appended.
     */
    static final String CSL_SPRITE_FULL_URL = MIPlugin.getUniqueIdentifier()+".CSL_SPRITE_FULL_URL";
    static final String CSL_SPRITE_CONFIG_FILE = MIPlugin.getUniqueIdentifier()+".CSL_SPRITE_CONFIG_FILE";
    static final String CSL_SPRITE_VERBOSE_MODE = MIPlugin.getUniqueIdentifier()+".CSL_SPRITE_VERBOSE_MODE";
    // List of all temporary files generated for this launch configuration
    static final String CSL_SPRITE_WORKSPACE_FILES = MIPlugin.getUniqueIdentifier()+".CSL_WORKSPACE_FILES";
    
}
