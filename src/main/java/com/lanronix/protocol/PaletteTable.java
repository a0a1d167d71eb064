package com.lanronix.protocol;

/**
 * Server identity from the login reply: type, versions and the session id.
 */
public class PaletteTable {
    public short serverType;
    public short serverMajor;
    public short serverMinor;
    public short buildMajor;
    public short buildMinor;
    public short revMajor;
    public short revMinor;
    public short flags;
    public short levelMajor;
    public short levelMinor;
    public int sessionId;
}
