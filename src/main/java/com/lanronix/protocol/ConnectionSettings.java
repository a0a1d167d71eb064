package com.lanronix.protocol;

/**
 * Settings kept per connection.
 */
public class ConnectionSettings {
    /** Comma-separated names of the environment variables sent with ApplicationStart, or null. */
    public String environment;

    public void reset() {
        clearFields();
    }

    public void clearFields() {
        environment = null;
    }
}
