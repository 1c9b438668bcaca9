/*
 * Checked exception carrying a message, a cause, or both; each constructor passes its arguments
 * unchanged to Exception.
 */
package com.calvonex.portal;

//----------------------------------------------------------------------
// A failure of a portal command or request.
//----------------------------------------------------------------------
public class PortalException extends Exception
{
  private static final long serialVersionUID = 1L;

  public
  PortalException (String message)
  {
    super (message);
  }

  public
  PortalException (Throwable cause)
  {
    super (cause);
  }

  public
  PortalException (String message, Throwable cause)
  {
    super (message, cause);
  }
}
