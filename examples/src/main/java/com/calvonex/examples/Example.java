package com.calvonex.examples;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;

/**
 * Does the hosts' part that the Eclipse IDE of 2018-12 has no UI for (CDT's debugger and managed build, the
 * update manager), on the headless platform:
 * <pre>
 *   Example debug &lt;debugger id&gt; ...     (DebugExample)
 *   Example update ...                   (UpdateExample)
 *   Example build ...                    (BuildExample)
 * </pre>
 * Each part can also be called in-process once HeadlessPlatform.start() has run. Nothing here passes the
 * plug-in's license check: without a license the plug-in's own license error is what comes back.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: Example debug|update|build ...");
            // Exits before the platform is started.
            System.exit(2);
        }
        System.out.println("platform root: " + HeadlessPlatform.start());
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // Stays 2 for an unknown part.
        int rc = 2;
        switch (args[0])
        {
        case "build":
            rc = BuildExample.run(rest);
            break;
        case "debug":
            rc = DebugExample.run(rest);
            break;
        case "update":
            rc = UpdateExample.run(rest);
            break;
        default:
            System.err.println("unknown part: " + args[0]);
        }
        // Stopped before exit so the bundles stop in reverse order. When the shutdown hook's stop
        // runs, no bundle is left to stop.
        HeadlessPlatform.stop();
        System.exit(rc);
    }

    /** Prints the message of the error and of each error behind it (causes, status exceptions); returns 1. */
    static int error(CoreException e)
    {
        // Follows getCause, and where there is none a CoreException's status exception, so errors
        // wrapped in statuses are printed too.
        for (Throwable t = e; t != null; t = t.getCause() != null ? t.getCause()
            : t instanceof CoreException ? ((CoreException) t).getStatus().getException() : null)
            if (t.getMessage() != null)
                System.out.println("error: " + t.getMessage());
        return 1;
    }
}
