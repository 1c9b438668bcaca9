package com.calvonex.target.license;

import org.eclipse.ui.IStartup;

/**
 * Simple stub class to ensure the plugin is activated on startup.
 */
public class Startup implements IStartup 
{
    /**
     * The class only needs to exist so the platform activates the plugin early.
     */
    public Startup()
    {
    }
    
    // Overrides

    public void earlyStartup()
    {
    }
}
