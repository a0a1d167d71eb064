package com.lanronix.protocol;

/**
 * Values shared by the whole session.
 */
public class SessionGlobals {
    /** Name of the logged-in user; the value of USERNAME in the environment block. */
    public static String userName;
}
