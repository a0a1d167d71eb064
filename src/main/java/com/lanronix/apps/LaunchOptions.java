/*
 * Holds the settings for one application launch as public, serializable fields with defaults, and
 * fills some of them from a command-line style string. parseArgs walks that string with an
 * ArgumentReader, trying dash options and a wfl: prefix in a fixed order until it meets any other
 * token. Callers therefore rely on the field defaults first and call parseArgs afterwards to
 * override them.
 */
package com.lanronix.apps;

import com.lanronix.ArgumentReader;
import com.lanronix.protocol.GteException;

import java.io.Serializable;
import java.util.Arrays;

public class LaunchOptions implements Serializable {

    public boolean persistent;
    public String resolution = null;
    public int destroyTimeoutMinutes = 30;
    public boolean showKeyboardAuto = false;
    /**
     * Bit mask; parseArgs ORs 0x80000 into it for either -mwmap option and never clears bits.
     */
    public int flags = 0;
    public int mode = 0;
    public boolean debugMode = false;
    public boolean forceMode = false;
    public boolean quietMode = false;
    public boolean netStats = false;
    public int maxConnections = 0;
    public int smallPackets = 0;
    public boolean preventStandby = true;
    public short compression = 6;
    public boolean tlsEnabled = false;
    public boolean printerEnabled = true;
    public boolean keepAlive = true;
    public short logLevel = 0;
    public boolean logEnabled;
    public boolean pluginsEnabled = false;
    public boolean strictMode = false;
    public boolean autoUpdate = false;
    public boolean showServerPrinters = false;
    public int windowX = 0;
    public int windowY = 0;
    /**
     * Default port, replaced by a -port= value.
     */
    public int port = 6601;
    public short cropOption = 0;
    public boolean dgoptEnabled = false;
    public boolean animate = true;
    /**
     * Default 1; -mwmap0 and -mwmap1 set it to 0 or 1.
     */
    public short mwmapMode = 1;
    public boolean actEnabled = false;
    public short bitDepth = 0;
    public boolean smoothDraw = false;
    public boolean bandwidthLimit = false;
    public int downlinkRate = 0;
    public int uplinkRate = 0;
    public int delay = 0;
    public boolean reconnect = true;
    public int idleTimeout = 30;
    public boolean hidden = false;
    public String language = null;
    public boolean savePassword = false;
    public boolean scaled = true;
    public boolean smooth = true;
    public int spacing = 0;
    public int scale = 1;
    public int depth = 1;
    public int rows = 1;
    public int cols = 1;
    public int stride = 2;
    public int offset = 3;
    public int index = 0;
    /**
     * Stays -1 unless the arguments contain a wfl: value.
     */
    public int instanceId = -1;
    public String address = null;
    public String user = null;
    public String userPassword = null;
    public String domain = null;
    public String httpParams = null;
    public String author = null;
    public String description = null;
    public String httpWorkDir = null;
    public String caption = null;
    public boolean autoStart = false;
    public boolean connWait = false;
    public int connWaitTimeout = 5;
    public byte[] nonce = new byte[4];
    public String token;
    public boolean enabled;
    public boolean authorized;
    public boolean locked;
    public String password;
    public int sessionId;
    public String userName;
    public String hostName;
    public String httpAid;

    /**
     * Zeroes the four nonce bytes and resets the identity fields to null or false; token starts as
     * an empty string rather than null.
     */
    public LaunchOptions() {
        Arrays.fill(nonce, (byte) 0);
        token = "";
        enabled = false;
        authorized = false;
        locked = false;
        password = null;
        sessionId = 0;
        userName = null;
        hostName = null;
    }

    /**
     * Put the user name into this object.
     * @param v
     */
    public void setUser(String v) {
        user = v;
    }

    /**
     * Put the user's password into this object.
     * @param v
     */
    public void setUserPassword(String v) {
        userPassword = v;
    }

    /**
     * Put the user's domain into this object.
     * @param v
     */
    public void setDomain(String v) {
        domain = v;
    }

    /**
     * Put HTTP URL CGI parameter list for this app.
     *
     * @param v
     */
    public void setHttpParams(String v) {
        httpParams = v;
    }

    /**
     * Put author information into this structure.
     *
     * @param v
     */
    public void setAuthor(String v) {
        author = v;
    }

    /**
     * Puts the web work directory of the application.
     *
     * @param v
     */
    public void setHttpWorkDir(String v) {
        httpWorkDir = v;
    }

    public void setHttpAid(String httpAid) {
        this.httpAid = httpAid;
    }

    /**
     * Parses options until the first token that is neither a dash option nor wfl:, and leaves the
     * rest of the string unread. Each branch consumes the option name and, where it has one, its
     * value. An unknown dash option and a number that fails to parse both end in GteException(78,
     * 1, next word), so fields set before the failure keep their new values.
     */
    public void parseArgs(String args) throws GteException {
        ArgumentReader ar = new ArgumentReader(args);
        try {
            while (true) {
                if (ar.isNextChar('-')) {
                    // -wfc is matched only so that it does not fall through to the unknown-option
                    // error.
                    if (ar.matchesIgnoreCase("-wfc")) {
                        // accepted without a value
                    } else if (ar.matchesIgnoreCase("-addr=")) {
                        address = ar.readWord();
                    } else if (ar.matchesIgnoreCase("-port=")) {
                        port = ar.readInt();
                    } else if (ar.matchesIgnoreCase("-httpaid=")) {
                        setHttpAid(ar.readWord());
                    } else if (ar.matchesIgnoreCase("-httpwdir=")) {
                        setHttpWorkDir(ar.readWord());
                    } else if (ar.matchesIgnoreCase("-httppars=")) {
                        setHttpParams(ar.readWord());
                    } else if (ar.matchesIgnoreCase("-lang=")) {
                        language = ar.readWord();
                    } else if (ar.matchesIgnoreCase("-cropt")) {
                        // Unlike the other valued options, the matched text has no '=' before the
                        // short value.
                        cropOption = ar.readShort();
                    } else if (ar.matches("-dgopt")) {
                        dgoptEnabled = true;
                    } else if (ar.matches("-mwmap0")) {
                        mwmapMode = 0;
                        flags |= 0x80000;
                    } else if (ar.matches("-mwmap1")) {
                        mwmapMode = 1;
                        flags |= 0x80000;
                    } else if (ar.matches("-act")) {
                        actEnabled = true;
                    } else if (ar.matches("-noprn")) {
                        printerEnabled = false;
                    } else if (ar.matches("-svprn")) {
                        showServerPrinters = true;
                    } else {
                        // this is an error
                        throw new GteException(78, 1,
                                ar.peekWord());
                    }
                } else if (ar.matchesIgnoreCase("wfl:")) {
                    // A wfl: token without a leading dash sets the instance id, and parsing then
                    // continues.
                    instanceId = ar.readInt();
                } else {
                    // main exit point here
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // readInt and readShort failures are reported with the same code as an unknown option.
            throw new GteException(78, 1, ar
                    .peekWord());
        }
    }

}
