package com.calvonex.target;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.calvonex.examples.HeadlessPlatform;

/** Tests that run behind the license check: the platform is up and the test's own call sets the license. */
public abstract class BehindLicense
{
    @BeforeClass
    public static void up() throws Exception
    {
        HeadlessPlatform.start();
        SGPPPlugin.getDefault().setHasLicense(true);
    }

    @AfterClass
    public static void down()
    {
        // Turned off again, so classes not behind the license start without one.
        SGPPPlugin.getDefault().setHasLicense(false);
    }
}
