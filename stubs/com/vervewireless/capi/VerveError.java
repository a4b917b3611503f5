// Stand-in for the content API SDK's error: what failed and why.
package com.vervewireless.capi;

public class VerveError {
    public enum Type { NETWORK, PARSE }

    private final Type type;
    private final String message;

    public VerveError(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
