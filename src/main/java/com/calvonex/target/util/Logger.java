package com.calvonex.target.util;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Logger
{

    /**
     * Logs a message in the Eclipse log
     * 
     * @param msg
     *            The message to log
     * @param e
     *            The exception from which to get stack trace and chained
     *            exceptions
     * @return The newly created status
     */
    public static IStatus log(String msg, Throwable e)
    {
        // Always logged at error severity, with the severity also used as the status code.
        IStatus status = new Status(IStatus.ERROR,
                "com.calvonex.arm_none_eabi", IStatus.ERROR, msg, e);
        InternalPlatform.getDefault().log(status);
        return status;
    }

    /**
     * Logs a message in the Eclipse log
     * 
     * @param msg
     *            The message to log
     * @return The newly created status
     */
    public static IStatus log(String msg)
    {
        // Logs without an exception or stack trace.
        return log(msg, null);
    }

}
