/*
 * Holds each launch option as a public field and converts between three forms. parse reads a
 * command-line string, toCommandLine and toString write switch strings back, and applyFlags
 * decodes two packed bitmasks. Every constructor runs reset first, so parsed, copied and blank
 * objects start from the same baseline. applyFlags and the two -mwmap switches mark the fields
 * they change by setting bits in dirtyMask1 or dirtyMask2; nothing here clears a bit except reset,
 * which zeroes dirtyMask1 only.
 */
package com.lanronix.core;

import com.lanronix.ArgumentReader;
import com.lanronix.protocol.GteException;

import java.io.Serializable;

/**
 * Kapsułkowanie danych i opcji programu
 */
public class LaunchOptions implements Serializable {
    /**
     * Flagi
     */
    public int dirtyMask1;

    /**
     * Change bits set by applyFlags: 1 for dgOptimize, 2 for defaultPrintPdf and 4 for the
     * color-map group. reset does not clear it.
     */
    public int dirtyMask2;

    /**
     * Set only by the -debug switch and never cleared by reset.
     */
    public boolean debugMode;

    public boolean remoteMark;

    public boolean netStat;
    /**
     * Poziom kompresji
     * 0x40
     */
    public short compression;
    /**
     * Rozmiar pakietów
     */
    public int packetSize;

    public boolean reservedH;

    public boolean printEnabled;
    /**
     * file emf
     */
    public boolean fileEmf;

    public boolean binaryPrint;

    public boolean extraFlagL;
    /**
     * Binary printing mode
     */
    public short binaryPrintMode;

    public boolean noDefaultPrinter;

    public boolean defaultPrintPdf;

    public boolean serverPrint;

    /**
     * Defaults to 6601 in reset, and toCommandLine always writes it.
     */
    public int port;
    /**
     * Crop type
     */
    public short cropType;
    /**
     * false = -wpaint
     */
    public boolean windowPaint;
    /**
     * Uruchom aplikację aktywną -act
     */
    public boolean active;
    /**
     * Włącz - smooth -smooth
     */
    public boolean smooth;
    /**
     * Dump display
     */
    public boolean dumpDisplay;

    /**
     * Prezentacja kolorów
     */
    public short colorDepth = 0;

    public boolean fontMap;

    public boolean colorMapEnabled;

    public boolean craEnabled;
    /**
     * CBW
     */
    public boolean cbwEnabled;

    /**
     * Null with colorMapEnabled true means all ports and is written as -cmap=all. A value equal to
     * COM1, ignoring case, is not written at all.
     */
    public String colorMapPort;
    /**
     * BWS
     */
    public boolean serverBws;
    /**
     * Czas reconnect
     */
    public int reconnectTime;

    public boolean fip;
    /**
     * Optymalizacja DG
     */
    public boolean dgOptimize;

    /**
     * Holds 0 or 1. toCommandLine writes only the 0 case, as -mwmap0.
     */
    public short mwMap;

    public boolean serverMenu;

    public boolean noErrorMessages;
    /**
     * Downlink i Uplink - pobieranie i wysyłanie danych
     */
    public int downlinkRate;

    public int uplinkRate;
    /**
     * Opóźnienie odbierania i wysyłania danych
     */
    public int delay;

    public int reservedM;

    public int reservedN;

    public short reservedO;

    public short reservedP;
    /**
     * Nazwa serwera zdalnego
     */
    public String address;

    public String password;

    public String user;

    public String domain;
    /**
     * Prefix serwera
     */
    public String addressPrefix;

    public String hostName;

    public String fileName;

    public String trailer;

    public String extra;

    public int sequence;

    /**
     * Filled only by -httpaid=. The copy constructor does not copy it and toCommandLine does not
     * write it.
     */
    public String httpAid;

    public boolean pending;

    public int destroyTimeoutMinutes = 30;

    public boolean showKeyboardAuto = false;

    public boolean preventStandby = true;

    public String resolution = "n1";

    /**
     * All defaults come from reset; the field initialisers for destroyTimeoutMinutes,
     * showKeyboardAuto, preventStandby and resolution are not touched by reset and so survive it.
     */
    public LaunchOptions() {
        this.reset();
    }

    /**
     * Kopiuje opcje (bez httpAid)
     * @param dest
     */
    public LaunchOptions(LaunchOptions dest) {
        // Despite its name, dest is only read from. String fields are shared by reference, and
        // httpAid stays null because reset does not assign it.
        this.reset();
        this.dirtyMask1 = dest.dirtyMask1;
        this.dirtyMask2 = dest.dirtyMask2;
        this.debugMode = dest.debugMode;
        this.remoteMark = dest.remoteMark;
        this.netStat = dest.netStat;
        this.packetSize = dest.packetSize;
        this.compression = dest.compression;
        this.reservedH = dest.reservedH;
        this.printEnabled = dest.printEnabled;
        this.fileEmf = dest.fileEmf;
        this.binaryPrint = dest.binaryPrint;
        this.extraFlagL = dest.extraFlagL;
        this.binaryPrintMode = dest.binaryPrintMode;
        this.noDefaultPrinter = dest.noDefaultPrinter;
        this.defaultPrintPdf = dest.defaultPrintPdf;
        this.serverPrint = dest.serverPrint;
        this.port = dest.port;
        this.cropType = dest.cropType;
        this.windowPaint = dest.windowPaint;
        this.active = dest.active;
        this.smooth = dest.smooth;
        this.dumpDisplay = dest.dumpDisplay;
        this.colorDepth = dest.colorDepth;
        this.fontMap = dest.fontMap;
        this.colorMapEnabled = dest.colorMapEnabled;
        this.craEnabled = dest.craEnabled;
        this.cbwEnabled = dest.cbwEnabled;
        this.colorMapPort = dest.colorMapPort;
        this.serverBws = dest.serverBws;
        this.reconnectTime = dest.reconnectTime;
        this.fip = dest.fip;
        this.dgOptimize = dest.dgOptimize;
        this.mwMap = dest.mwMap;
        this.serverMenu = dest.serverMenu;
        this.noErrorMessages = dest.noErrorMessages;
        this.downlinkRate = dest.downlinkRate;
        this.uplinkRate = dest.uplinkRate;
        this.delay = dest.delay;
        this.reservedM = dest.reservedM;
        this.reservedN = dest.reservedN;
        this.reservedO = dest.reservedO;
        this.reservedP = dest.reservedP;
        this.address = dest.address;
        this.user = dest.user;
        this.password = dest.password;
        this.domain = dest.domain;
        this.addressPrefix = dest.addressPrefix;
        this.hostName = dest.hostName;
        this.fileName = dest.fileName;
        this.trailer = dest.trailer;
        this.extra = dest.extra;
        this.pending = dest.pending;
        this.sequence = dest.sequence;
        this.resolution = dest.resolution;
        this.destroyTimeoutMinutes = dest.destroyTimeoutMinutes;
        this.showKeyboardAuto = dest.showKeyboardAuto;
        this.preventStandby = dest.preventStandby;
    }

    public LaunchOptions(String line) throws GteException {
        // Defaults are applied before parsing, so the string needs only the switches that differ
        // from them. A malformed string throws GteException from parse.
        this.reset();
        parse(line);
    }

    /**
     * Set default values
     */
    public void reset() {
        // Strings are cleared first through clearStrings. reset does not assign dirtyMask2,
        // debugMode, packetSize, reservedH, uplinkRate, downlinkRate, delay or httpAid, so calling
        // it on a used object keeps their values. On a fresh object those fields hold the Java
        // defaults.
        this.clearStrings();

        dirtyMask1 = 0;
        compression = 6;
        remoteMark = false;
        netStat = false;
        port = 6601;
        reservedM = 0;
        reservedN = 0;
        reservedO = 0;
        reservedP = 0;
        printEnabled = true;
        fileEmf = false;
        binaryPrint = true;
        extraFlagL = false;
        binaryPrintMode = 256;
        noDefaultPrinter = false;
        defaultPrintPdf = false;
        serverPrint = true;
        cropType = 0;
        mwMap = 1;
        windowPaint = true;
        active = false;
        smooth = false;
        dumpDisplay = false;
        fontMap = false;
        reconnectTime = 0;
        serverBws = false;
        fip = false;
        dgOptimize = false;
        extra = null;
        pending = false;
        sequence = 0;
        colorMapEnabled = false;
        craEnabled = false;
        cbwEnabled = false;
        colorMapPort = null;
        serverMenu = true;
        noErrorMessages = false;
        colorDepth = 0;
    }

    /**
     * Ustawia opcje z masek bitowych i zaznacza zmienione pola w dirtyMask1/dirtyMask2
     */
    public void applyFlags(int flags, int extFlags) {
        // Bit 0 of flags gates the whole print group. When it is set, every print field is
        // overwritten from bits 1 to 8, including fields whose own bits are clear.
        if ((flags & 1) != 0) {
            // Bits 5 and 6 pick the mode: 0 gives 2, 1 gives 16, and 2 or 3 give 256. For example,
            // flags 0x27 sets bits 0, 1, 2 and 5, which turns printing and server printing on,
            // sets mode 16, and turns binary printing and EMF off.
            int binMode = (flags & 0x60) >> 5;
            printEnabled = (flags & 2) != 0;
            dirtyMask1 |= 0x200;
            serverPrint = (flags & 4) != 0;
            dirtyMask1 |= 0x400;
            noDefaultPrinter = (flags & 8) != 0;
            dirtyMask1 |= 0x800;
            defaultPrintPdf = (flags & 0x10) != 0;
            dirtyMask2 |= 2;
            binaryPrintMode = (short) (binMode == 0 ? 2 : binMode == 1 ? 16 : 256);
            // binaryPrintMode and binaryPrint share dirty bit 0x1000.
            dirtyMask1 |= 0x1000;
            binaryPrint = (flags & 0x80) != 0;
            dirtyMask1 |= 0x1000;
            fileEmf = (flags & 0x100) != 0;
            dirtyMask1 |= 0x800000;
        }
        // Bit 9 gates the color-map group. cra and cbw are enabled when bits 12 and 13 are clear,
        // the reverse of the other flags. When bit 11 is clear the port is dropped; when it is set
        // the current port is kept, and the port has no dirty bit of its own.
        if ((flags & 0x200) != 0) {
            colorMapEnabled = (flags & 0x400) != 0;
            dirtyMask1 |= 0x10000000;
            craEnabled = (flags & 0x1000) == 0;
            dirtyMask1 |= 0x40000000;
            cbwEnabled = (flags & 0x2000) == 0;
            dirtyMask2 |= 4;
            if ((flags & 0x800) == 0)
                colorMapPort = null;
        }
        // Bit 16 gates the reconnect time and bit 17 turns it on. Bits 18 to 20 hold n, giving (n
        // + 1) * 30, so the range is 30 to 240. With bits 17 and 19 set, n is 2 and the time is
        // 90; with bit 17 clear it is 0.
        if ((flags & 0x10000) != 0) {
            // 3-bitowy mnożnik po 30
            reconnectTime = (flags & 0x20000) != 0 ? (((flags & 0x1c0000) >> 18) + 1) * 30 : 0;
            dirtyMask1 |= 0x8000000;
        }
        if ((flags & 0x200000) != 0) {
            // Bits 22 to 25 are taken directly, giving 0 to 15; flags 0x1A00000 yields 6.
            compression = (short) ((flags & 0x3c00000) >> 22);
            dirtyMask1 |= 0x40;
        }
        // Each extFlags option below is a pair: the higher bit says the option is present and the
        // lower bit holds its value. So 0x3 sets cropType to 1, 0x2 sets it to 0, and 0x1 alone
        // changes nothing.
        if ((extFlags & 2) != 0) {
            cropType = (short) ((extFlags & 1) != 0 ? 1 : 0);
            dirtyMask1 |= 0x2000;
        }
        if ((extFlags & 8) != 0) {
            dgOptimize = (extFlags & 4) != 0;
            dirtyMask2 |= 1;
        }
        if ((extFlags & 0x20) != 0) {
            serverMenu = (extFlags & 0x10) != 0;
            // 0x80000000 is the sign bit, so dirtyMask1 becomes negative once serverMenu is
            // marked.
            dirtyMask1 |= 0x80000000;
        }
        if ((extFlags & 0x80) != 0) {
            smooth = (extFlags & 0x40) != 0;
            dirtyMask1 |= 0x400000;
        }
        if ((extFlags & 0x200) != 0) {
            active = (extFlags & 0x100) != 0;
            dirtyMask1 |= 0x200000;
        }
        if ((extFlags & 0x800) != 0) {
            // Only 0 or 16 can come from here; 24 and 32 are set only by parse.
            colorDepth = (short) ((extFlags & 0x400) == 0 ? 0 : 16);
            dirtyMask1 |= 0x2000000;
        }
        if ((extFlags & 0x2000) != 0) {
            mwMap = (short) ((extFlags & 0x1000) == 0 ? 0 : 1);
            dirtyMask1 |= 0x80000;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Clear string fields
     */
    public void clearStrings() {
        address = null;
        user = null;
        password = null;
        domain = null;
        addressPrefix = null;
        hostName = null;
        fileName = null;
        trailer = null;
        extra = null;

        this.colorMapPort = null;
    }

    /**
     * Null input is ignored and leaves the current values in place. Switches come first, each
     * starting with '-'. After them, the next word becomes fileName, the one after becomes
     * hostName, and the rest is kept as trailer. An unknown switch, or a NumberFormatException
     * from reading a number, throws GteException with codes 78 and 1 and the word at the reader's
     * position.
     */
    public void parse(String s) throws GteException {
        if (s != null) {
            ArgumentReader rd = new ArgumentReader(s);
            try {
                while (rd.isNextChar('-')) {
                    // -pkt, -cropt and -cpr take their number right after the name, as
                    // toCommandLine writes them (-pkt1024, -cropt0, -cpr6). Switches ending in '='
                    // take their value after the equals sign.
                    if (rd.matches("-debug"))
                        debugMode = true;
                    else if (rd.matches("-fip")) fip = true;
                    else if (rd.matches("-user=")) user = rd.readWord();
                    else if (rd.matches("-passwd=")) password = rd.readWord();
                    else if (rd.matches("-domain=")) domain = rd.readWord();
                    else if (rd.matches("-addr=")) address = rd.readWord();
                    else if (rd.matches("-port=")) port = rd.readInt();
                    else if (rd.matches("-noprn")) printEnabled = false;
                    else if (rd.matches("-color16")) colorDepth = 16;
                    else if (rd.matches("-color24")) colorDepth = 24;
                    else if (rd.matches("-color32")) colorDepth = 32;
                    else if (rd.matches("-binprn1")) {
                        binaryPrintMode = 2;
                        binaryPrint = true;
                    } else if (rd.matches("-binprn2")) {
                        binaryPrintMode = 16;
                        binaryPrint = true;
                    } else if (rd.matches("-binprn3")) {
                        binaryPrintMode = 256;
                        binaryPrint = true;
                    } else if (rd.matches("-svprn")) serverPrint = true;
                    else if (rd.matches("-nodefprn")) noDefaultPrinter = true;
                    else if (rd.matches("-defprnpdf")) defaultPrintPdf = true;
                    else if (rd.matches("-fileemf")) fileEmf = true;
                    else if (rd.matches("-pkt")) packetSize = rd.readInt();
                    else if (rd.matches("-cropt")) cropType = rd.readShort();
                    else if (rd.matches("-rmark")) remoteMark = true;
                    else if (rd.matches("-aslp")) preventStandby = false;
                    else if (rd.matches("-netstat")) netStat = true;
                    else if (rd.matches("-rcntm=")) reconnectTime = rd.readInt();
                    else if (rd.matches("-uplink=")) uplinkRate = rd.readInt();
                    else if (rd.matches("-downlink=")) downlinkRate = rd.readInt();
                    else if (rd.matches("-delay=")) delay = rd.readInt();
                    else if (rd.matches("-wpaint")) windowPaint = false;
                    else if (rd.matches("-act")) active = true;
                    else if (rd.matches("-smooth")) smooth = true;
                    else if (rd.matches("-dgopt")) dgOptimize = true;
                    else if (rd.matches("-fmap")) fontMap = true;
                    else if (rd.matches("-nofmap")) fontMap = false;
                    else if (rd.matches("-cmap=off")) colorMapEnabled = false;
                    else if (rd.matches("-cmap=all")) {
                        // -cmap=off and -cmap=all are tested before -cmap=, whose branch takes the
                        // next word as a port name. A null port with the map enabled means all
                        // ports.
                        colorMapPort = null;
                        colorMapEnabled = true;
                    } else if (rd.matches("-cmap=")) {
                        colorMapPort = rd.readWord();
                        colorMapEnabled = true;
                    } else if (rd.matches("-nocra")) craEnabled = false;
                    else if (rd.matches("-nocbw")) cbwEnabled = false;
                    else if (rd.matches("-dsdump")) dumpDisplay = true;
                    else if (rd.matches("-svbws")) serverBws = false;
                    else if (rd.matches("-svmnu")) serverMenu = true;
                    else if (rd.matches("-noemsg")) noErrorMessages = true;
                    else if (rd.matches("-httpaid=")) httpAid = rd.readWord();
                    else if (rd.matches("-mwmap0")) {
                        // The -mwmap switches are the only ones that mark a dirty bit while
                        // parsing, using the same 0x80000 bit that applyFlags uses for mwMap.
                        mwMap = 0;
                        dirtyMask1 |= 0x80000;
                    } else if (rd.matches("-mwmap1")) {
                        mwMap = 1;
                        dirtyMask1 |= 0x80000;
                    } else if (rd.matches("-cpr")) compression = rd.readShort();
                    else throw new GteException(78, 1, rd.peekWord());
                }
            } catch (NumberFormatException ex) {
                throw new GteException(78, 1, rd.peekWord());
            }
            fileName = rd.readWord();
            hostName = rd.readWord();
            // An optional "prefix::" before the host is split off, so "srv::app1" gives
            // addressPrefix "srv" and hostName "app1". A leading "::" gives p = 0 and is not
            // split.
            int p = hostName.indexOf("::");
            if (p > 0) {
                addressPrefix = hostName.substring(0, p);
                hostName = hostName.substring(p + 2);
            } else
                addressPrefix = null;
            trailer = rd.readRemainder();
        }
    }

    /**
     * Generuje serię przełączników programu
     */
    public String toCommandLine() {
        // Every switch is appended with a leading space, and the first space is removed at the
        // end. -port, -cropt and -cpr are always written, so the buffer is never empty. After
        // reset alone the result is "-port=6601 -binprn3 -svprn -cropt0 -nofmap -cmap=off -nocra
        // -nocbw -svbws -svmnu -cpr6".
        StringBuffer b = new StringBuffer();
        if (debugMode)
            b.append(" -debug");
        if (fip) b.append(" -fip");
        // User, password and domain are wrapped in double quotes when they contain a space. The
        // address is never quoted.
        if (user != null && user.length() > 0) {
            b.append(" -user=");
            if (user.indexOf(' ') >= 0)
                b.append('"').append(user).append('"');
            else
                b.append(user);
        }
        if (password != null && password.length() > 0) {
            b.append(" -passwd=");
            if (password.indexOf(' ') >= 0)
                b.append('"').append(password).append('"');
            else
                b.append(password);
        }
        if (domain != null && domain.length() > 0) {
            b.append(" -domain=");
            if (domain.indexOf(' ') >= 0)
                b.append('"').append(domain).append('"');
            else
                b.append(domain);
        }
        if (address != null && address.length() > 0)
            b.append(" -addr=").append(address);
        b.append(" -port=").append(port);
        if (!printEnabled)
            b.append(" -noprn");
        // A colorDepth outside 16, 24 and 32 writes nothing. Likewise, a binaryPrintMode outside
        // 2, 16 and 256 writes nothing below.
        switch (colorDepth) {
            case 16:
                b.append(" -color16");
                break;
            case 24:
                b.append(" -color24");
                break;
            case 32:
                b.append(" -color32");
                break;
        }
        if (binaryPrint) {
            switch (binaryPrintMode) {
                case 2:
                    b.append(" -binprn1");
                    break;
                case 16:
                    b.append(" -binprn2");
                    break;
                case 256:
                    b.append(" -binprn3");
                    break;
            }
        }
        if (serverPrint)
            b.append(" -svprn");
        if (noDefaultPrinter)
            b.append(" -nodefprn");
        if (defaultPrintPdf)
            b.append(" -defprnpdf");
        if (fileEmf)
            b.append(" -fileemf");
        if (packetSize > 0)
            b.append(" -pkt").append(packetSize);
        b.append(" -cropt").append(cropType);
        if (remoteMark)
            b.append(" -rmark");
        if (!preventStandby)
            b.append(" -aslp");
        if (netStat)
            b.append(" -netstat");
        if (reconnectTime > 0)
            b.append(" -rcntm=").append(reconnectTime);
        if (uplinkRate > 0)
            b.append(" -uplink=").append(uplinkRate);
        if (downlinkRate > 0)
            b.append(" -downlink=").append(downlinkRate);
        if (delay > 0)
            b.append(" -delay=").append(delay);
        if (!windowPaint)
            b.append(" -wpaint");
        if (active)
            b.append(" -act");
        if (smooth)
            b.append(" -smooth");
        if (dgOptimize)
            b.append(" -dgopt");
        // Only the off state of fontMap is written, so -fmap never appears; the same holds for
        // mwMap and -mwmap1.
        if (!fontMap)
            b.append(" -nofmap");
        if (!colorMapEnabled)
            b.append(" -cmap=off");
        else if (colorMapPort == null)
            b.append(" -cmap=all");
        else if (!colorMapPort.equalsIgnoreCase("COM1"))
            b.append(" -cmap=").append(colorMapPort);
        if (!craEnabled)
            b.append(" -nocra");
        if (!cbwEnabled)
            b.append(" -nocbw");
        if (dumpDisplay)
            b.append(" -dsdump");
        // Writing -svbws when serverBws is false matches parse, where -svbws sets it to false.
        if (!serverBws)
            b.append(" -svbws");
        if (serverMenu)
            b.append(" -svmnu");
        if (noErrorMessages)
            b.append(" -noemsg");
        if (mwMap == 0)
            b.append(" -mwmap0");
        b.append(" -cpr").append(compression);
        if (b.length() > 0)
            b.deleteCharAt(0);
        return b.toString();
    }

    @Override
    public String toString() {
        // The positional parts follow the switches in parse order: fileName, then prefix::host,
        // then the trailer as is. With fileName "app", addressPrefix "srv" and hostName "main",
        // the result ends in "-cpr6 app srv::main".
        StringBuffer b = new StringBuffer(toCommandLine());
        if (fileName != null && fileName.length() > 0) {
            b.append(' ');
            if (fileName.indexOf(' ') >= 0)
                b.append('"').append(fileName).append('"');
            else
                b.append(fileName);
        }
        if (hostName != null && hostName.length() > 0) {
            b.append(' ');
            // Prefix and host are quoted as one unit when either contains a space, so prefix "my
            // srv" with host "app" gives "my srv::app" inside a single pair of quotes.
            boolean span = hostName.indexOf(' ') >= 0 || addressPrefix != null && addressPrefix.indexOf(' ') >= 0;
            if (span) b.append('"');
            if (addressPrefix != null && addressPrefix.length() > 0)
                b.append(addressPrefix).append("::");
            b.append(hostName);
            if (span) b.append('"');
        }
        if (trailer != null && trailer.length() > 0)
            b.append(' ').append(trailer);
        return b.toString();
    }


}
