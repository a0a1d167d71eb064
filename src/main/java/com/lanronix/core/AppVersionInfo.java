/*
 * Reads the installed package's version name and code through the Android PackageManager, then
 * splits the dotted name into major, minor, patch and build numbers and a one-character suffix. It
 * also reads a one-character SERVER_PATCH value from the application meta-data. The constructor
 * and setContext both run loadPackageInfo, so the numbers are refreshed whenever the Context
 * changes. reset clears the Context, so setContext must be called again before getLogPath is used.
 */
package com.lanronix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanronix.client.InputDispatcher;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.Callback;

public abstract class AppVersionInfo extends InputDispatcher {

    protected final LaunchOptions launchOptions;

    protected Context context;

    private int major;
    private int minor;
    private int patch;
    private int build;
    private String version;
    private int versionCode;
    private char serverPatch;

    /**
     * Throws NullPointerException before any field is set if any of the three arguments is null.
     */
    protected AppVersionInfo(Context context, LaunchOptions options, Callback callback) {
        if (context == null || options == null || callback == null) {
            throw new NullPointerException();
        }
        this.launchOptions = options;
        this.context = context;
        loadPackageInfo();
    }

    private int parseMajor(String version) {
        int p = 0, q = 0;
        q = version.indexOf('.');
        if (q > 0) {
            try {
                p = Integer.valueOf(version.substring(p, q));
            } catch (NumberFormatException ex) {
                p = 0;
            }
        }
        return p;
    }

    private int parseMinor(String version) {
        int p = 0, q = 0;
        q = version.indexOf('.');
        if (q > 0) {
            p = q + 1;
            q = version.indexOf('.', p);
            if (q > p) {
                try {
                    p = Integer.valueOf(version.substring(p, q));
                } catch (NumberFormatException ex) {
                    p = 0;
                }
            } else
                p = 0;
        }
        return p;
    }

    private int parsePatch(String version) {
        int p = 0, q = 0;
        q = version.indexOf('.');
        if (q > 0) {
            p = q + 1;
            q = version.indexOf('.', p);
            if (q > 0) {
                p = q + 1;
                q = version.indexOf('.', p);
                if (q > p) {
                    try {
                        p = Integer.valueOf(version.substring(p, q));
                    } catch (NumberFormatException ex) {
                        p = 0;
                    }
                } else
                    p = 0;
            } else
                p = 0;
        }
        return p;
    }

    private int parseBuild(String version) {
        int p = 0, q = 0, i;
        for (i = 0; i < 3; i++) {
            q = version.indexOf('.', q);
            if (q < 0) {
                p = 32;
                break;
            }
            q++;
        }
        if (p == 0) {
            p = q;
            for (i = version.length(); q < i; q++) {
                if (Character.isDigit(version.charAt(q)) == false)
                    break;
            }
            if (q != p) {
                try {
                    p = Integer.valueOf(version.substring(p, q));
                } catch (NumberFormatException ex) {
                    p = 0;
                }
            } else
                p = 0;
        }
        return p;
    }

    /**
     * A NameNotFoundException is swallowed, so any field not yet assigned keeps its earlier value.
     */
    private void loadPackageInfo() {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            this.version = pinfo.versionName;
            this.versionCode = pinfo.versionCode;
            this.major = parseMajor(this.version);
            this.minor = parseMinor(this.version);
            this.patch = parsePatch(this.version);
            this.build = parseBuild(this.version);

            // Server patch
            String p = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData.getString("SERVER_PATCH");
            // Only the first character of the meta-data string is kept. A missing or empty value
            // becomes a space.
            if (p != null && p.length() > 0)
                this.serverPatch = p.charAt(0);
            else
                this.serverPatch = ' ';
        } catch (PackageManager.NameNotFoundException ex) {
        }
    }


    public int getPackedVersion() {
        return major << 24 | minor << 16 | patch << 8 | build;
    }

    public void setContext(Context cx) {
        if (cx == null)
            throw new NullPointerException();
        context = cx;
        loadPackageInfo();
    }

    public abstract void handleData(byte[] data);

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    public String getVersionName() {
        return version;
    }

    public char getVersionSuffix() {
        char suffix = ' ';
        int p = 0, q, i;
        for (i = 0; i < 3; i++) {
            q = version.indexOf('.', p);
            if (q < 0)
                return suffix;
            p = q + 1;
        }
        q = p;
        for (i = this.version.length(); q < i; q++) {
            if (Character.isDigit(this.version.charAt(q)) == false)
                break;
        }
        // Here i still holds the length, so q < i means the scan stopped on a non-digit.
        if (q < i) {
            suffix = this.version.charAt(q);
        }
        return suffix;
    }

    public char getServerPatch() {
        return this.serverPatch;
    }

    public String getLogPath() {
        return context.getString(R.string.main_log_path);
    }

    public int getDefaultFlags() {
        return 0x1f;
    }

    @Override
    public void reset() {
        super.reset();
        this.context = null;
    }

}
