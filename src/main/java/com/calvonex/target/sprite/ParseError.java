/*
 * Checked exception for parse failures; its message can be a String.format pattern filled from
 * arguments.
 */
package com.calvonex.target.sprite;

public class ParseError extends Exception {
    private static final long serialVersionUID = 5031653119961032384L;

    ParseError(String message) {
        super(message);
    }
    ParseError(String message, Object... args) {
        super(String.format(message, args));
    }
}
