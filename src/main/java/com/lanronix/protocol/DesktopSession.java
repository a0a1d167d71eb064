/*
 * Holds the client-side state of one remote desktop session and builds the messages that start it.
 * reset and release2 return fields and tables to their defaults and drop the connection.
 * updateScreenSize sends a size request and takes width, height and colour from the reply;
 * createDesktop then uses these to build the local desktop window. startApplication fills the
 * screen record, expands the configured environment variables and sends one STARTAPP message. That
 * message uses one of three layouts, chosen by bufferPool.findVersion(10). Every message goes out
 * through the inherited pipeline under a Checksum supplied by the caller.
 */
package com.lanronix.protocol;

import android.content.Context;

import com.lanronix.DeviceIdUtil;
import com.lanronix.client.InputDispatcher;
import com.lanronix.client.LogBrush;
import com.lanronix.client.ViewportController;
import com.lanronix.client.Window2;
import com.lanronix.core.LaunchOptions;
import com.lanronix.crypto.CryptoException;
import com.lanronix.display.WindowSystem;

import java.nio.Buffer;
import java.nio.CharBuffer;

public class DesktopSession extends ResourceContext {

    public boolean connected;
    public boolean closing;
    public int mode;
    /**
     * Desktop size in pixels from the last updateScreenSize reply; zero after reset.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Read from palette entry 1 on reset and replaced by the reply colour in updateScreenSize; it
     * becomes the desktop window background.
     */
    public int colorBits;
    /**
     * Built by createDesktop; null after reset or release2.
     */
    public ShutdownLock desktopWindow;
    public long lastUpdate;
    public int cursorX;
    public int cursorY;
    public String clientName;
    public String serverName;
    public Window2 desktopClass;
    public int sessionState;
    public int originX;
    public int originY;
    public BaseRecord surface;
    public StateHolder windowTable;
    public ResourceValidator bufferPool;
    public PaletteTable palette;
    public InputRecord inputState;
    public MainRecord screenState;
    public SlotTable displayState;

    /**
     * The tables have to exist before reset runs, because reset and the release2 it calls work on
     * them.
     */
    public DesktopSession(final InputDispatcher dispatcher, final LaunchOptions settings, final Callback runnable, final ProgressListener listener) {
        super(dispatcher, settings, runnable, listener);
        windowTable = new StateHolder();
        bufferPool = new ResourceValidator();
        palette = new PaletteTable();
        inputState = new FullRecord();
        screenState = new MainRecord();
        displayState = new SlotTable();
        this.reset();
    }

    /**
     * Fills displayState with one section covering the whole desk area from ViewportController. It
     * is called only for the version 2 and 3 message layouts.
     */
    private void initDisplayState() {
        if (displayState != null) {
            final ViewportController viewportDisplay = ViewportController.getInstance();
            displayState.setField4(0);
            displayState.setField8(0);
            displayState.setField12(viewportDisplay.getDeskWidth());
            displayState.setField16(viewportDisplay.getDeskHeight());
            displayState.setField20(1);
            displayState.setField24(1);
            displayState.setField0(1);
            // Single option record describing the whole screen
            final OptionRecord optRec = displayState.getSections()[0];
            optRec.setOption0((short) 0);
            optRec.setOption1((short) 1);
            optRec.setOption2((short) 0);
            optRec.setOption3((short) 0);
            optRec.setOption4((short) viewportDisplay.getDeskWidth());
            optRec.setOption5((short) viewportDisplay.getDeskHeight());
            optRec.setOption6((short) 0);
            optRec.setOption7((short) 0);
            optRec.setOption8((short) viewportDisplay.getDeskWidth());
            optRec.setOption9((short) viewportDisplay.getDeskHeight());
        }
    }

    // Builds a NUL-separated list of values for the comma-separated variable names
    public String expandEnvironment(final Context c) {
        // Returns null when no variable names are configured. Each value comes from System.getenv,
        // falling back to the session user name for USERNAME and the device id for COMPUTERNAME. A
        // name with no value still adds its NUL, so the number of NULs equals the number of names.
        // For "USERNAME,PATH" with neither set in the process environment, the result is userName
        // + "\0" + "\0".
        if (this.pipeline.connectionSettings.environment != null && this.pipeline.connectionSettings.environment.length() != 0) {
            StringBuffer sb = new StringBuffer();
            String environment = this.pipeline.connectionSettings.environment;
            int i = 0;
            do {
                // indexOf returns -1 once no comma is left; that marks the last name, and the loop
                // returns right after handling it.
                final int index = environment.indexOf(44, i);
                String substring;
                if (index >= i) {
                    substring = environment.substring(i, index);
                } else {
                    substring = environment.substring(i);
                }
                final String environmentVar = System.getenv(substring);
                if (environmentVar != null) {
                    sb.append(environmentVar);
                } else if ("USERNAME".equals(substring)) {
                    sb.append(SessionGlobals.userName);
                } else if ("COMPUTERNAME".equals(substring)) {
                    sb.append(DeviceIdUtil.getDeviceId(c));
                }
                sb.append('\0');
                if (index < i) {
                    environment = sb.toString();
                    sb = null;
                    return environment;
                }
                i = index + 1;
            } while (true);
        }
        return null;
    }

    /**
     * Returns the session to its starting state. release2 drops the connection and tables, then
     * every counter, size and record field gets its default. colorBits is reloaded from palette
     * entry 1 and the surface record is replaced.
     */
    public void reset() {
        this.release2();
        this.windowTable.reset();
        this.resources.clear();
        this.pipeline.connectionSettings.reset();
        this.bufferPool.init();
        this.pipeline.handles.init();
        this.pipeline.threadsByTag.clear();
        this.connected = false;
        this.closing = false;
        this.mode = 0;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.lastUpdate = 0L;
        this.screenState.setField0((short) 0);
        // Input record defaults, copied into the STARTAPP message by startApplication.
        this.inputState.setKind((short) 6);
        this.inputState.setField2((short) 0);
        this.inputState.setField8((short) 1);
        this.inputState.setField10((short) 0);
        this.inputState.setField14((short) 256);
        this.inputState.setField16((short) 0);
        this.inputState.setField18((short) 1);
        this.inputState.setField20((short) 0);
        this.inputState.setField24((short) 0);
        this.inputState.setField26((short) 1);
        this.cursorX = 0;
        this.cursorY = 0;
        this.clientName = null;
        this.serverName = null;
        this.desktopClass = null;
        this.lastUpdate = 0L;
        // The identity part of the screen record carries this client's version numbers.
        this.screenState.getIdentity().setMajor(VersionInfo.major);
        this.screenState.getIdentity().setMinor(VersionInfo.minor);
        this.screenState.getIdentity().setBuild(VersionInfo.patch);
        this.screenState.getIdentity().setRevision(151);
        this.screenState.setField220(0);
        this.sessionState = 0;
        this.originX = 0;
        this.originY = 0;
        this.desktopWindow = null;

        colorBits = ViewportController.getInstance().getPaletteColor(1);
        this.surface = new ExtendedRecord();
    }

    /**
     * Registers DesktopClass with a DesktopCallback as its handler and throws GteException 49 if
     * that fails. It then creates the desktop window at screenWidth by screenHeight. Both are zero
     * after reset, so updateScreenSize has to run first or the window is 0 by 0.
     */
    public void createDesktop(final Checksum checksum) throws GteException {
        final DesktopCallback callback = new DesktopCallback(this);
        final LogBrush brush = LogBrush.stock(16);
        if (this.dispatcher.createWidget(11, callback, 0, 0, null, null, null, brush, null, "DesktopClass") == null) {
            throw new GteException(49, 1);
        }
        final Window2 window = new Window2(0, "DesktopClass", "Desktop", 16777216, 0, 0, this.screenWidth, this.screenHeight, null, null, this.dispatcher, null);
        this.desktopWindow = new ShutdownLock(this, checksum, window);
        if (this.desktopWindow == null) {
            throw new GteException(23, 1, "pDesktopWnd");
        }
        // The window gets colorBits as its background and a viewport that spans the full screen
        // rectangle.
        desktopWindow.lastRect.set(0, 0, screenWidth, screenHeight);
        this.desktopWindow.background = LogBrush.create(colorBits);
        this.desktopWindow.setViewport(desktopWindow.lastRect);
        window.applyAction(5);
    }

    /**
     * Fills screenState from the current desk size, builds the environment block, and sends one
     * STARTAPP message. Its layout and size depend on bufferPool.findVersion(10). Any version
     * other than 1, 2 or 3 throws GteException 95 before anything is sent.
     */
    public void startApplication(final Checksum checksum, final Context c) throws GteException, CryptoException {
        final ViewportController viewportDisplay = ViewportController.getInstance();
        screenState.setHeaderSize(viewportDisplay.getDeskWidth());
        screenState.setField24(viewportDisplay.getDeskHeight());
        screenState.setField28(1);
        screenState.setField32(3);
        screenState.setField36(16);
        screenState.setField40(16);
        screenState.setField44(viewportDisplay.getDeskWidth());
        screenState.setField48(viewportDisplay.getDeskHeight());
        screenState.setField52(viewportDisplay.getDeskWidth());
        screenState.setField56(viewportDisplay.getDeskHeight());
        screenState.setField60(30);
        screenState.setField64(15);
        screenState.setField68(32);
        screenState.setField72(32);
        screenState.setField76(16);
        screenState.setField80(16);
        screenState.setField84(16);
        screenState.setField88(16);
        screenState.setField92(16);
        screenState.setField96(16);
        screenState.setField100(16);
        screenState.setField104(1);
        screenState.setField108(1);
        screenState.setField112(5);
        screenState.setField116(5);
        screenState.setField120(5);
        screenState.setField124(5);
        screenState.setField128(16);
        screenState.setField132(9);
        screenState.setField136(5);
        screenState.setField140(5);
        screenState.setField144(16);
        screenState.setField148(16);
        screenState.setField152(0);
        screenState.setField156(0);
        screenState.setField160(viewportDisplay.getDeskWidth());
        screenState.setField164(viewportDisplay.getDeskHeight());
        screenState.setField168(1);
        // Physical size in millimetres at 96 dpi: a width of 1920 pixels gives round(1920 × 25.4 /
        // 96) = 508.
        screenState.setField172((int) Math.round(viewportDisplay.getDeskWidth() * 25.4 / 96.0f));
        screenState.setField176((int) Math.round(viewportDisplay.getDeskHeight() * 25.4 / 96.0f));
        screenState.setField180(36);
        screenState.setField184((int) Math.round(36.0 * 96.0f / 96.0f));
        // Diagonal of a 36 by 36 square: round(hypot(36, 36)) = round(50.91) = 51.
        screenState.setField188((int) Math.round(Math.hypot(36.0, 36.0 * 96.0f / 96.0f)));
        screenState.setField192(Math.round(96.0f));
        screenState.setField196(Math.round(96.0f));
        screenState.setField200(0);
        screenState.setField204(0);
        screenState.setField208(0);
        screenState.setField212(0);
        screenState.setField216(viewportDisplay.getScrollMode());
        screenState.setField228(512);
        screenState.setField232(384);
        screenState.setField236(1);
        screenState.setField220(1);
        screenState.setField224(0);
        screenState.setField0((short) 1);
        final String environ = this.expandEnvironment(c);
        int resultLen;
        int resultSize;
        if (environ != null) {
            // Count the NUL-terminated values
            resultLen = environ.length();
            int i = 0;
            resultSize = 0;
            do {
                if ((i = environ.indexOf(0, i)) < 0) {
                    break;
                }
                ++resultSize;
            } while (++i < resultLen);
        } else {
            resultSize = (resultLen = 0);
        }
        // The name list is sent with its own NUL terminator, hence the + 1.
        int length = environ != null ? this.pipeline.connectionSettings.environment.length() + 1 : 0;
        // When there are no values, the name list is left out as well.
        if (resultSize == 0) {
            length = (resultSize = 0);
        }
        final int kind = this.bufferPool.findVersion(10);
        final PacketWriter packetWriter;
        switch (kind) {
            default: {
                throw new GteException(95, 1, "TECMD_ApplicationStart", kind);
            }
            case 1: {
                // The payload size adds two bytes per character of names and values to the fixed
                // part of each layout.
                packetWriter = new PacketWriterV1(this.pipeline.buildMessage(checksum, (short) 10, (length + resultLen) * 2 + 326, (short) 0, 0));
                break;
            }
            case 2: {
                this.initDisplayState();
                packetWriter = new PacketWriterV2(this.pipeline.buildMessage(checksum, (short) 10, (length + resultLen) * 2 + 558, (short) 0, 0));
                ((PacketWriterV2) packetWriter).getDisplayRecord().copyFrom(displayState);
                break;
            }
            case 3: {
                this.initDisplayState();
                packetWriter = new PacketWriterV3(this.pipeline.buildMessage(checksum, (short) 10, (length + resultLen) * 2 + 566, (short) 0, 0));
                ((PacketWriterV3) packetWriter).getDisplayRecord().copyFrom(displayState);
                break;
            }
        }
        packetWriter.getScreenRecord().copyFrom(screenState);
        packetWriter.getInputRecord().copyFrom(inputState);
        // The dispatcher has to be a WindowSystem, otherwise this cast throws ClassCastException.
        final WindowSystem display = (WindowSystem) this.dispatcher;
        packetWriter.geometry.setOriginX(display.getOriginX());
        packetWriter.geometry.setOriginY(display.getOriginY());
        packetWriter.geometry.setExtentX(display.getExtentX());
        packetWriter.geometry.setExtentY(display.getExtentY());
        packetWriter.geometry.setResolutionX(display.getResolutionX());
        packetWriter.geometry.setResolutionY(display.getResolutionY());
        packetWriter.setValueCount(resultSize);
        packetWriter.setNameListLength(length);
        // The text section holds the comma-separated names, a NUL, then the NUL-terminated values,
        // matching the counts set just above. The buffer position is then rewound to 0.
        if (resultSize > 0) {
            final CharBuffer text = packetWriter.getText();
            text.put(this.pipeline.connectionSettings.environment);
            text.put('\0');
            text.put(environ);
            ((Buffer) text).position(0);
        }
        // Commit, then flush, sends the finished message tagged STARTAPP.
        this.pipeline.commit(checksum);
        this.pipeline.flush(checksum, "STARTAPP");
    }

    /**
     * Sends a type 18 request with opcode 1 carrying the wanted size and its millimetre
     * equivalent, then reads the reply. A width of 0 sends 0 mm for both sides. Otherwise the
     * device dpi is used, so 1080 pixels at 420 dpi gives (short) 65.31 = 65 mm.
     */
    public void updateScreenSize(final Checksum checksum, final short width, final short height, final int trailer) throws GteException, CryptoException {
        final RequestRecord record = new RequestRecord(this.pipeline.buildMessage(checksum, (short) 18, 20, (short) 0, 0));
        record.setOpcode((short) 1);
        record.setWidth(width);
        record.setHeight(height);
        record.setTrailer(trailer);
        final ViewportController viewportDisplay = ViewportController.getInstance();
        if (width == 0) {
            record.setWidthMm((short) 0);
            record.setHeightMm((short) 0);
        } else {
            record.setWidthMm((short) (width * 25.4 / viewportDisplay.getXdpi()));
            record.setHeightMm((short) (height * 25.4 / viewportDisplay.getYdpi()));
        }
        // A null reply leaves the previous size and colour in place. A reply also writes the new
        // colour into palette entry 1, where reset reads it back.
        final Message2 received = this.pipeline.receive(checksum, null);
        if (received != null) {
            final PacketHeader replyCmd = new PacketHeader(received.getData());
            this.screenWidth = replyCmd.getWidth();
            this.screenHeight = replyCmd.getHeight();
            this.colorBits = replyCmd.getColor();
            viewportDisplay.updatePalette(1, new int[]{1}, new int[]{colorBits});
        }
    }

    /**
     * Clears names, window, tables and connection fields. The pipeline is disconnected only if it
     * reports a connection, then its handle table and thread map are emptied.
     */
    public void release2() {
        this.clientName = null;
        this.serverName = null;
        this.desktopWindow = null;
        this.windowTable.clearTarget();
        this.resources.clear();
        this.bufferPool.clear();
        this.pipeline.connectionSettings.clearFields();
        if (this.pipeline.isConnected()) this.pipeline.disconnect();
        this.pipeline.handles.init();
        this.pipeline.threadsByTag.clear();
    }
}
