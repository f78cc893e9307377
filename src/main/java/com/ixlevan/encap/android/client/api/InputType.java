package com.ixlevan.encap.android.client.api;

/**
 * The kind of characters an input (an activation code or a PIN) takes.
 *
 * @see InputConfig
 */
public enum InputType {
    NUMERIC,
    ALPHA,
    ALPHANUMERIC,
    ANY,
    ;

    /**
     * Maps the server's input type code to its constant: 0 NUMERIC, 1 ALPHA, 2 ALPHANUMERIC,
     * 3 ANY (the order they are declared in). Any other code throws IllegalArgumentException.
     */
    public static InputType create(int code) {
        switch (code) {
            case 0:
                return NUMERIC;
            case 1:
                return ALPHA;
            case 2:
                return ALPHANUMERIC;
            case 3:
                return ANY;
            default:
                throw new IllegalArgumentException("No known input type for code: " + code);
        }
    }
}
