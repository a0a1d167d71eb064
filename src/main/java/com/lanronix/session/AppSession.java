/*
 * Runs one remote GUI application session from the client side. loadPackageInfo connects and
 * handshakes through the desktop pipeline, fills the input-state record from the launch options,
 * starts the application, sends the screen size and creates the desktop, then stays in
 * processMessages until an input message with code 18 arrives or an exception ends it. While that
 * loop pumps the pipeline, the pipeline calls back into read, which routes each server packet by
 * status to a handler. The handlers draw into the desktop surface, drive the cursor and drag
 * overlay through the ViewportController singleton, answer queries, or end the session by
 * throwing. The desktop and checksum objects are shared by all of these steps; the checksum is
 * seeded from the server's session id during the handshake, and reset clears both.
 */
package com.lanronix.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.lanronix.DownloadTask;
import com.lanronix.client.Cursor;
import com.lanronix.client.HeaderReader;
import com.lanronix.client.InputException;
import com.lanronix.client.InputMessage;
import com.lanronix.client.ViewportController;
import com.lanronix.client.ZoomException;
import com.lanronix.core.AppVersionInfo;
import com.lanronix.core.LaunchOptions;
import com.lanronix.crypto.CryptoException;
import com.lanronix.display.WindowSystem;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.AppLogger;
import com.lanronix.protocol.BitmapDecoder;
import com.lanronix.protocol.BitmapDecoder2;
import com.lanronix.protocol.ErrorCallbacks;
import com.lanronix.protocol.LayoutDialogCallbacks;
import com.lanronix.protocol.BufferProvider;
import com.lanronix.protocol.BufferRecord;
import com.lanronix.protocol.Callback;
import com.lanronix.protocol.Checksum;
import com.lanronix.protocol.ConfigRecord;
import com.lanronix.protocol.DefaultIntRecord;
import com.lanronix.protocol.DefaultShortBase;
import com.lanronix.protocol.DefaultTripleRecord;
import com.lanronix.protocol.DesktopSession;
import com.lanronix.protocol.Decoder;
import com.lanronix.protocol.DibHeader;
import com.lanronix.protocol.EntryRecord;
import com.lanronix.protocol.EntryTable;
import com.lanronix.protocol.ErrorMessages;
import com.lanronix.protocol.ExtendedRecord;
import com.lanronix.protocol.ExtendedRecord2;
import com.lanronix.protocol.IconResourceVariant;
import com.lanronix.protocol.FullRecord;
import com.lanronix.protocol.GteException;
import com.lanronix.protocol.HostPort;
import com.lanronix.protocol.IconResource;
import com.lanronix.protocol.ImageRecord;
import com.lanronix.protocol.InfoRecord;
import com.lanronix.protocol.IntRecord;
import com.lanronix.protocol.Logger;
import com.lanronix.protocol.Message2;
import com.lanronix.protocol.NameListRecord;
import com.lanronix.protocol.NameRecord;
import com.lanronix.protocol.NamedHeader;
import com.lanronix.protocol.PaletteHeader;
import com.lanronix.protocol.PrefixedRecord;
import com.lanronix.protocol.ProgressListener;
import com.lanronix.protocol.ProtocolException;
import com.lanronix.protocol.AppListTask;
import com.lanronix.protocol.ShutdownLock;
import com.lanronix.protocol.TableRecord;
import com.lanronix.protocol.ThreadContext;
import com.lanronix.protocol.TripleRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Inherits context, launchOptions, nextMessage and the version helpers from AppVersionInfo. As
 * Decoder it supplies read, as BufferProvider it supplies getBuffer for the login packet, and as
 * WindowSystem it reports origin, desk size and density. The pipeline is given this object in
 * swapDecoder and in connect.
 */
public class AppSession extends AppVersionInfo implements Decoder, BufferProvider, WindowSystem {

    /**
     * Holds all per-session state: pipeline, window, palette, buffer pool, resources and input
     * state. Created in the constructor and set to null by reset, after which almost every method
     * here would fail on it.
     */
    private DesktopSession desktop;
    private ProgressListener progress;
    private Logger logger;
    /**
     * Shared by both login-packet builders, the handshake, message building and the message loop;
     * performHandshake sets its seed from the server's session id, and reset sets the field to
     * null.
     */
    private Checksum checksum = new Checksum();

    /**
     * The DesktopSession is built from this object before progress and logger are assigned, so it
     * gets progress directly as an argument rather than through the field.
     */
    public AppSession(Context context, LaunchOptions lo, Callback callback,
                      ProgressListener progress, Logger logger) {
        super(context, lo, callback);
        desktop = new DesktopSession(this, lo, callback, progress);
        this.progress = progress;
        this.logger = logger;
    }

    /**
     * Decodes a DIB update into the desktop surface and repaints the area it covered; packets that
     * arrive before a desktop window exists are dropped. Always returns 0 or throws.
     */
    private int applyClipRect(Message2 message) throws GteException {
        if (desktop.desktopWindow != null) {
            BufferRecord ih = new DibHeader(message.getAttachedBuffer());
            Rect clipRect = new Rect(ih.getLeft(), ih.getTop(),ih.getRight(),ih.getBottom());
            // BitmapDecoder.decode reports failure with true, and that becomes error 17 tagged
            // "DIB".
            boolean error = BitmapDecoder.decode(desktop.desktopWindow.surface, clipRect, ih.getData(), ih.getSize(), null);
            if (error) {
                throw new GteException(17, 1, "DIB");
            }
            // The surface is drawn in desktop coordinates, but the window is origin-relative, so
            // the rect is shifted only after decoding; e.g. rect (100,50,200,150) with origin
            // (80,40) invalidates (20,10,120,110).
            clipRect.offset(-desktop.originX, -desktop.originY);
            desktop.desktopWindow.window.invalidate(clipRect, false);
        }
        return 0;
    }

    /**
     * Handles resource packets: the short at offset 2 selects the action. Sub-type 1 builds a
     * resource object from the payload, and sub-type 2 unregisters the resource that read looked
     * up. Any other sub-type is ignored and 0 is returned.
     */
    private int dispatchDrawPacket(AppListTask resource, Message2 message) throws GteException {
        int result = 0;
        ByteBuffer r4 = message.getAttachedBuffer();
        switch (r4.getShort(2)) {
            case 1:
                // The short at offset 4 picks the resource class; the payload proper starts at
                // offset 6.
                short which = r4.getShort(4);
                ((Buffer) r4).position(6);
                // slice() on its own returns a big-endian view, so the byte order must be copied
                // to keep reading the payload the same way as the header.
                ByteBuffer rbuff = r4.slice().order(r4.order());
                ((Buffer) r4).position(0);
                switch (which) {
                    case 2:
                        // The new object is discarded. Its only effect comes from its constructor,
                        // which receives the desktop, the message limit cut to a short as its id,
                        // and the sliced payload.
                        new ErrorCallbacks(desktop, (short)message.getLimit(), rbuff);
                        break;
                    case 3:
                        new LayoutDialogCallbacks(desktop, (short)message.getLimit(), rbuff);
                        break;
                    case 4:
                        new IconResourceVariant(desktop, (short)message.getLimit(), rbuff);
                        break;
                    case 5:
                        new IconResource(desktop, (short)message.getLimit(), rbuff);
                        break;
                    default: {
                        // An unknown resource kind aborts the packet with error 47, carrying the
                        // kind value.
                        throw new GteException(47, 1, which);
                    }
                }
                break;
            case 2:
                // resource is null when the message kind lacks bit 4 or the limit is 0 (see read),
                // and then nothing is unregistered.
                if (resource != null)
                    resource.unregister(desktop);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Repaints the area last covered by a drag image. Its width and height were stored in clipLeft
     * and clipTop by handleImagePacket, and it is placed at the current ViewportController
     * hotspot. Both sizes must be positive, so after a non-image kind or a sub-code 2 clear this
     * does nothing. Example: hotspot (30,40), size 16x24 invalidates (30,40,46,64).
     */
    private void invalidateRegion(ShutdownLock windowTable, ThreadContext context) {

        if (windowTable != null && context != null && context.clipLeft > 0 && context.clipTop > 0) {
            Point hotspot = new Point();
            if (ViewportController.getInstance().getHotspot(hotspot)) {
                Rect clipRect = new Rect(hotspot.x, hotspot.y, hotspot.x + context.clipLeft,
                        hotspot.y + context.clipTop);
                windowTable.window.invalidate(clipRect, false);
            }
        }
    }

    /**
     * Applies a table of scroll operations to the desktop image and then invalidates the union of
     * their damaged areas once. Without a desktop window the whole table is ignored.
     */
    private int unionDirtyRects(Message2 message) {
        Rect dirtyRects = new Rect();
        Rect clipRect = new Rect();
        if (desktop.desktopWindow != null) {
            TableRecord table = new EntryTable(message.getAttachedBuffer());
            Rect fromRect = new Rect();
            Rect toRect = new Rect();
            // The count is capped at the parsed array length, so a header that claims more entries
            // than were parsed cannot index past the array.
            int entryCount = Math.min(table.getEntryCount(), table.entries != null ? table.entries.length : 0);
            for (int i = 0; i < entryCount; i++) {
                EntryRecord entry = table.entries[i];
                if (entry == null) {
                    continue;
                }
                // Each entry holds a shift in its first two fields, a source rect in fields three
                // to six and a target rect in fields seven to ten.
                fromRect.set(entry.getThird(),entry.getFourth(),entry.getFifth(),entry.getSixth());
                toRect.set(entry.getSeventh(),entry.getEighth(),entry.getNinth(),entry.getTenth());
                desktop.desktopWindow.surface.image.scroll(entry.getFirst(), entry.getSecond(), fromRect, toRect);
                desktop.desktopWindow.surface.image.clearTarget();
                // The dirty part is the overlap of source and target, moved by the shift and
                // clipped to the target again. Example: both rects (0,0,100,100) with shift (0,10)
                // give (0,0,100,100), then (0,10,100,110), then (0,10,100,100).
                clipRect.set(fromRect);
                clipRect.intersect(toRect);
                clipRect.offset(entry.getFirst(), entry.getSecond());
                clipRect.intersect(toRect);
                // dirtyRects starts empty, and Rect.union on an empty rect takes the other rect
                // whole, so the first entry sets the starting bounds.
                dirtyRects.union(clipRect);
            }
            desktop.desktopWindow.window.invalidate(dirtyRects,false);
        }
        return 0;
    }

    /**
     * Drives the drag-image overlay. The sub-code is the short at offset 2, and the hotspot ints
     * at offsets 8 and 12 are read for every sub-code, even where unused. The context keeps the
     * current back buffer, its size in clipLeft and clipTop, and the hotspot in clipRight and
     * clipBottom, so that invalidateRegion can repaint the old area later.
     */
    private int handleImagePacket(Message2 message, ThreadContext context) throws GteException {
        int result = 0;
        ByteBuffer r4 = message.getAttachedBuffer();
        short subCode = r4.getShort(2);
        int hotspotX = r4.getInt(8);
        int hotspotY = r4.getInt(12);
        switch(subCode)
        {
            case 1:
                // Any previous drag bitmap is recycled before a new one replaces it.
                if (context != null && context.backBuffer != null) {
                    context.backBuffer.recycle();
                    context.backBuffer = null;
                }
                // This runs before the new size is stored, so the repaint covers the area of the
                // previous image.
                invalidateRegion(desktop.desktopWindow, context);
                short kind = r4.getShort(18);
                // kind 100 carries an encoded image after the header
                if (kind == 100) {
                    ((Buffer) r4).position(20);
                    // Same sliced-view pattern as in dispatchDrawPacket, here for the encoded
                    // image that starts at offset 20.
                    ByteBuffer r4b = r4.slice().order(r4.order());
                    ((Buffer) r4).position(0);
                    Bitmap bitmap = BitmapDecoder2.decode(r4b);
                    // The size is read now because, without a context, the bitmap is recycled a
                    // few lines below.
                    int bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
                    int bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
                    if (bitmap != null && desktop.desktopWindow != null && desktop.desktopWindow.window != null) {
                        desktop.desktopWindow.window.postBitmap(bitmap, hotspotX, hotspotY);
                    }
                    // With a context, the context takes the bitmap as its back buffer. Without one
                    // nothing keeps it, so it is recycled here.
                    if (context != null)
                        context.backBuffer = bitmap;
                    else if (bitmap != null)
                        bitmap.recycle();
                    if (bitmap != null && context != null) {
                        context.clipLeft = bitmapWidth;
                        context.clipTop = bitmapHeight;
                        // clipRight and clipBottom hold the hotspot, not rectangle edges, despite
                        // their names.
                        context.clipRight = hotspotX;
                        context.clipBottom = hotspotY;
                    }
                }
                else {
                    if (desktop.desktopWindow != null && desktop.desktopWindow.window != null) {
                        // Any other kind is passed to the window as an event at the hotspot. The
                        // stored size is zeroed, so a later invalidateRegion does nothing.
                        desktop.desktopWindow.window.postEvent(kind, hotspotX, hotspotY);
                    }
                    if (context != null) {
                        context.clipLeft = 0;
                        context.clipTop = 0;
                        context.clipRight = hotspotX;
                        context.clipBottom = hotspotY;
                    }
                }
                break;
            case 2:
                // Sub-code 2 ends the drag: the overlay is cleared, the old area is repainted, and
                // all four context fields and the bitmap are released.
                ViewportController.getInstance().clearDragOverlay();
                invalidateRegion(desktop.desktopWindow, context);
                if (context != null) {
                    if (context.backBuffer != null) {
                        context.backBuffer.recycle();
                        context.backBuffer = null;
                    }
                    context.clipLeft = 0;
                    context.clipTop = 0;
                    context.clipRight = 0;
                    context.clipBottom = 0;
                }
                break;
            case 3: {
                // The old area is repainted before the hotspot moves, because invalidateRegion
                // reads the current hotspot. The hotspot is stored origin-relative, e.g. (500,300)
                // with origin (100,50) becomes (400,250).
                invalidateRegion(desktop.desktopWindow, context);
                ViewportController.getInstance().setHotspot(hotspotX - desktop.originX,
                        hotspotY - desktop.originY);
                ViewportController.getInstance().cancelOverlay(desktop.desktopWindow != null ? desktop.desktopWindow.window : null);
                break;
            }

            case 4: {
                // Here the overlay is finished before the repaint, the reverse of the order used
                // by sub-codes 3 and 5.
                ViewportController.getInstance().finishOverlay(desktop.desktopWindow != null ? desktop.desktopWindow.window : null);
                invalidateRegion(desktop.desktopWindow, context);

                break;
            }
            case 5:
                invalidateRegion(desktop.desktopWindow, context);
                ViewportController.getInstance().setHotspot(hotspotX - desktop.originX,
                        hotspotY - desktop.originY);
                break;
            case 6:
                // For sub-code 6 the int at offset 8 is used as the repeat delay rather than as a
                // coordinate.
                ViewportController.getInstance().setRepeatDelay(hotspotX);
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Applies cursor commands. Unlike the other handlers, the sub-code is an int at offset 4.
     * Values 1 to 5 move the cursor, change the lock count, set the cursor image, set the clip
     * rect and clear it. Other values are ignored, and 0 is always returned.
     */
    private int handleCursorEvent(Message2 message) {
        ByteBuffer r4 = message.getAttachedBuffer();
        switch (r4.getInt(4)) {
            case 1: {
                int cx = r4.getInt(8);
                int cy = r4.getInt(12);
                ViewportController.getInstance().moveCursor(cx, cy);

            }
            break;
            case 2:
                short lock = r4.getShort(8);
                // Any non-zero lock short is passed as true and zero as false.
                ViewportController.getInstance().adjustLockCount(lock != 0);
                break;
            case 3: {
                Cursor cursor = null;
                int handle = r4.getInt(8);
                // Handle 0 skips the lookup and sets a null cursor image.
                if (handle != 0)
                    cursor = ViewportController.getInstance().getCursorImage(handle);
                ViewportController.getInstance().setCursorImage(cursor);
            }
            break;
            case 4: {
                int left = r4.getInt(8);
                int top = r4.getInt(12);
                int right = r4.getInt(16);
                int bottom = r4.getInt(20);
                Rect bounds = new Rect(left, top, right, bottom);
                // Offsets 8, 12, 16 and 20 hold left, top, right and bottom as ints.
                ViewportController.getInstance().setClipRect(bounds);
            }
            break;
            case 5:
                ViewportController.getInstance().setClipRect((Rect)null);
                break;

            default:
                break;
        }
        return 0;
    }

    /**
     * Never returns normally. It flags the tunnel as disconnected, closes the pipeline without the
     * suspend exchange, and throws ZoomException(0) so that read and the loop above it unwind.
     */
    private int handleQuit(Message2 message) throws GteException, CryptoException {
        desktop.pipeline.tunnel.disconnected = true;
        disconnect(false);
        throw new ZoomException(0);
    }

    /**
     * Builds the login packet for servers at 0x03050701 or later, with strings in UTF-16LE. Bytes
     * 0-23 are a header filled in by ConfigRecord at the end. The body holds: user + NUL char,
     * scrambled password with its zero byte, padding to an even offset, 30 key bytes, file name +
     * NUL, server command + NUL, 31 key bytes plus one zero byte, domain + NUL, four ints and a
     * short from launchOptions, then the language id.
     */
    private ByteBuffer buildLoginPacket(int version) {
        short inetAdapterNum = 0;
        ByteBuffer outBuffer = ByteBuffer.allocate(2048);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (outBuffer != null) {
            StringBuffer severCommand = new StringBuffer(1024);
            byte[] cryptKey = new byte[31];
            byte[] localKey = new byte[32];
            byte[] cryptUser = new byte[32];
            String password = launchOptions.password;
            String extra = launchOptions.extra;
            String fromBuffer;
            // The address prefix is joined with "::" only for versions above 0x03050802 and only
            // when the prefix is non-empty; otherwise the host name goes alone.
            if (version > 0x03050802 && launchOptions.addressPrefix!= null && launchOptions.addressPrefix.length()>0) {
                fromBuffer = launchOptions.addressPrefix +"::" +launchOptions.hostName;
            } else {
                fromBuffer = launchOptions.hostName;
            }
            if (fromBuffer != null) {
                // A host name that contains a space is wrapped in double quotes so that the
                // optional trailer appended after a space stays separate.
                if (fromBuffer.contains(" ")) {
                    severCommand.append("\"").append(fromBuffer).append("\"");
                }
                else {
                    severCommand.append(fromBuffer);
                }
            }
            if (launchOptions.trailer != null) {
                severCommand.append(" ").append(launchOptions.trailer);
            }
            Arrays.fill(cryptKey, (byte) 0);
            byte[] passBuffer = password.getBytes();
            // At most 30 bytes are copied into the 31-byte array, so byte 30 is still zero before
            // scrambling.
            System.arraycopy(passBuffer, 0, cryptKey, 0, Math.min(passBuffer.length, cryptKey.length - 1));
            checksum.scramble(cryptKey);
            if (extra != null) {
                byte[] extraBuffer = extra.getBytes();
                // extra's bytes plus a terminating zero must fit in the 32-byte localKey, so extra
                // must encode to at most 31 bytes.
                System.arraycopy(extraBuffer, 0, localKey, 0, extraBuffer.length);
                localKey[extraBuffer.length] = 0;
            } else {
                localKey[0] = '\0';
            }
            // cryptUser is filled from the password bytes, not from the user name, truncated to
            // 32.
            System.arraycopy(passBuffer, 0, cryptUser, 0, Math.min(passBuffer.length, cryptUser.length));

            /* Compute checksum */
            int userCkSum = 0;
            // The sum adds the user name's UTF-16 char values to the unsigned bytes of the
            // scrambled key up to its first zero; e.g. user "ab" adds 97+98=195 before the key
            // bytes.
            int userLength = launchOptions.user.length();
            for (int i = 0; i < userLength; i++) {
                userCkSum = userCkSum + launchOptions.user.charAt(i);
            }
            int pwOfset;
            for (pwOfset = 0; cryptKey[pwOfset] != '\0'; pwOfset++) ;
            for (int i = 0; i < pwOfset; i++) {
                userCkSum = userCkSum + (cryptKey[i] & 0xff);
            }
            // Both 32-byte buffers are mixed with the same sum before they are written to the
            // packet.
            checksum.mix(localKey, userCkSum);
            checksum.mix(cryptUser, userCkSum);
            // write user name, password and checksum
            ((Buffer) outBuffer).position(24);

            userLength = launchOptions.user.length();
            for(int i=0; i<userLength; i++) {
                // putChar uses the buffer's little-endian order, so each char goes out low byte
                // first.
                outBuffer.putChar(launchOptions.user.charAt(i));
            }
            outBuffer.putChar('\0');
            // writeOfset tracks the position by hand because the code later jumps with position()
            // instead of writing padding; e.g. user "ab" ends at 24 + 3*2 = 30.
            int writeOfset = 24 + (userLength+1)*2;
            for (pwOfset = 0; cryptKey[pwOfset] != '\0'; pwOfset++) ;
            // Writes the scrambled key up to its first zero plus that zero; a 5-byte key moves 30
            // to 36.
            outBuffer.put(cryptKey, 0, pwOfset+ 1);
            writeOfset = writeOfset + pwOfset+1;
            // align to an even offset
            writeOfset = writeOfset + (writeOfset & 1);
            ((Buffer) outBuffer).position(writeOfset);
            // Only 30 of cryptUser's 32 bytes are sent.
            outBuffer.put(cryptUser, 0, 30);
            writeOfset = writeOfset + 30;
            int valueLength;
            if (launchOptions.fileName != null) {
                valueLength = launchOptions.fileName.length();
                for (int i = 0; i < valueLength; i++) {
                    outBuffer.putChar(launchOptions.fileName.charAt(i));
                }
            }
            else {
                valueLength = 0;
            }
            outBuffer.putChar('\0');
            writeOfset = writeOfset + (valueLength + 1)*2;
            valueLength = severCommand.length();
            for (int i = 0; i < valueLength; i++) {
                outBuffer.putChar(severCommand.charAt(i));
            }
            outBuffer.putChar('\0');
            writeOfset = writeOfset + (valueLength + 1)*2;
            // 31 key bytes are written but the offset moves by 32, so one zero byte follows before
            // the domain string.
            outBuffer.put(localKey, 0, 31);
            writeOfset = writeOfset + 31 + 1;
            ((Buffer) outBuffer).position(writeOfset);

            String options = launchOptions.domain;
            if (options != null) {
                valueLength = options.length();
                for (int i = 0; i < valueLength; i++) {
                    outBuffer.putChar(options.charAt(i));
                }
            }
            else {
                valueLength = 0;
            }
            outBuffer.putChar('\0');
            writeOfset = writeOfset + (valueLength + 1)*2;
            outBuffer.putInt(launchOptions.reservedM);
            writeOfset = writeOfset + 4;
            outBuffer.putInt(launchOptions.reservedN);
            writeOfset = writeOfset + 4;
            outBuffer.putShort(launchOptions.reservedO);
            writeOfset = writeOfset + 2;
            outBuffer.putInt(launchOptions.reservedP);
            writeOfset = writeOfset + 4;
            outBuffer.putInt(launchOptions.reconnectTime);
            writeOfset = writeOfset + 4;
            // The language id comes from the integer resource wflangid.
            outBuffer.putShort((short)context.getResources().getInteger(R.integer.wflangid));
            writeOfset = writeOfset + 2;
            ((Buffer) outBuffer).flip();
            ConfigRecord cfg = new ConfigRecord(outBuffer);
            // The header gets shortA 1, the packed version, flags with 0x40 and 0x400 set (and
            // 0x1000 when fontMap is off), and a trailer with the default flags moved to the upper
            // 16 bits; e.g. default flags 3 give 0x30000.
            cfg.setShortA((short)1);
            cfg.setLength(getPackedVersion());
            cfg.setShortB((short)inetAdapterNum);
            cfg.setShortB((short)(cfg.getFlags() | 0x40 | 0x400));

            if (!launchOptions.fontMap) {
                cfg.setShortB((short)(cfg.getFlags() | 0x1000));
            }
            cfg.setTrailer(getDefaultFlags() << 16);
        }
        return outBuffer;
    }

    /**
     * Maps client-side connect error codes to string resource ids; some negative and positive
     * codes share a message, and unknown codes get the general start-app message. performHandshake
     * uses it only when the ProtocolException carries no text.
     */
    private static int errorToStringResource(int errorCode) {
        int id;

        switch(errorCode) {
            case -2:
            case 7:
                id = R.string.gtmsg_connectbadaddr;
                break;
            case -1:
            case 1:
                id = R.string.gtmsg_initnetenv1;
                break;
            case -12:
                id = R.string.gtmsg_appportnotfound;
                break;
            case -11:
                id = R.string.gtmsg_appnetiniterr;
                break;
            case -14:
                id = R.string.gtmsg_connapperr;
                break;
            case -13:
                id = R.string.gtmsg_initnetenv2;
                break;
            case -3:
            case 9:
                id = R.string.gtmsg_invsrvresponse;
                break;
            case -18:
                id = R.string.gtmsg_inv_omvxs;
                break;
            case -20:
                id = R.string.gtmsg_genstartapperr1;
                break;
            case 17:
                id = R.string.gtmsg_trmcryptonotfound;
                break;
            case 18:
                id = R.string.gtmsg_trmcryptoold;
                break;
            case -24:
                id = R.string.gtmsg_passwdchanged;
                break;
            default:
                id =  R.string.gtmsg_genstartapperr2;
        }
        return id;
    }

    /**
     * Never returns normally. It builds a localized message from the record's kind and label, logs
     * it, closes the connection without suspend, and throws with the kind as the error code.
     */
    private int handleAppError(Message2 message) throws GteException, CryptoException {
        ImageRecord r2 = new NamedHeader(message.getAttachedBuffer());
        String label = r2.getLabel();
        if (label.length() > 0) {

        }
        String errorMessage;
        errorMessage = context.getString(R.string.msg_cmd_app_error, r2.getKind(), label);
        AppLogger.logFormatted(1, 2, getVersionName(), "APP Error %4d: %s",
                r2.getKind(), label);
        disconnect(false);
        throw new GteException(r2.getKind(), 1, errorMessage);
    }

    /**
     * Maps server-reported start-up error codes, including the detailed code that follows an 849
     * reply, to string resource ids; unlisted codes get the general server start error.
     */
    private static int serverErrorToStringResource(int errorCode) {
        int id;
        switch (errorCode) {
            case 5:
                id = R.string.gtmsg_errsetprotopt;
                break;
            case 7:
                id = R.string.gtmsg_cantconnectapp;
                break;
            case 8:
            case 9:
                id = R.string.gtmsg_srvdoesntrespond;
                break;
            case 15:
                id = R.string.gtmsg_cntcreakathread;
                break;
            case 128:
                id = R.string.gtmsg_srverrinitapp;
                break;
            case 231:
                id = R.string.gtmsg_srverrregisteromvdd;
                break;
            case 232:
                id = R.string.gtmsg_srvmemoryerr;
                break;
            case 233:
                id = R.string.gtmsg_srvinvplatform;
                break;
            case 234:
                id = R.string.gtmsg_srvinvtrmhandle;
                break;
            case 235:
                id = R.string.gtmsg_srvinvomvddver;
                break;
            case 241:
                id = R.string.gtmsg_srvcntcreasocket;
                break;
            case 242:
                id = R.string.gtmsg_srvcntbindsocket;
                break;
            case 243:
                id = R.string.gtmsg_srvsigerror;
                break;
            case 244:
                id = R.string.gtmsg_srvlistenerr;
                break;
            case 245:
                id = R.string.gtmsg_srvaccepterr;
                break;
            case 246:
                id = R.string.gtmsg_srvcntswitchnbmode;
                break;
            case 247:
                id = R.string.gtmsg_srvcntgetportnum;
                break;
            case 255:
                id = R.string.gtmsg_srverrloadomvdd;
                break;
            case 771:
                id = R.string.gtmsg_srvportnotfound;
                break;
            case 772:
                id = R.string.gtmsg_srvexenotfound;
                break;
            case 773:
                id = R.string.gtmsg_srvpathnotfound;
                break;
            case 774:
                id = R.string.gtmsg_srvaccessdenied;
                break;
            case 775:
                id = R.string.gtmsg_srvnomem;
                break;
            case 776:
                id = R.string.gtmsg_srvbadenv;
                break;
            case 777:
                id = R.string.gtmsg_srvinvwrkdir;
                break;
            case 781:
                id = R.string.gtmsg_srvtranserr;
                break;
            case 782:
                id = R.string.gtmsg_srvappporterr;
                break;
            case 783:
                id = R.string.gtmsg_srvappconniniterr;
                break;
            case 784:
                id = R.string.gtmsg_srvprotstacknotpresent;
                break;
            case 785:
                id = R.string.gtmsg_srvsockcreaerr;
                break;
            case 786:
                id = R.string.gtmsg_srvteappconnerr;
                break;
            case 847:
                id = R.string.gtmsg_srvkillapp;
                break;
            case 848:
                id = R.string.gtmsg_srvinterrstartapp;
                break;
            case 849:
                id = R.string.gtmsg_srvothererr;
                break;
            case 850:
                id = R.string.gtmsg_usernameinuse;
                break;
            case 851:
                id = R.string.gtmsg_cntloadcnetlib;
                break;
            case 852:
                id = R.string.gtmsg_srvcntcreamanifest;
                break;
            case 853:
                id = R.string.gtmsg_srvinvappbinary;
                break;
            case 854:
                id = R.string.gtmsg_srvwflwaiterr;
                break;
            case 855:
                id = R.string.gtmsg_srvinvwfldata;
                break;
            case 856:
                id = R.string.gtmsg_srvcntfindwfl32;
                break;
            case 857:
                id = R.string.gtmsg_srvcntloadcnetlib64;
                break;
            case 858:
                id = R.string.gtmsg_srvcntfindwfl64;
                break;
            case 859:
                id = R.string.gtmsg_srvfilemaperr;
                break;
            case 860:
                id = R.string.gtmsg_srvmapvieoffileerr;
                break;
            case 861:
                id = R.string.gtmsg_srvopenprocerr;
                break;
            case 862:
                id = R.string.gtmsg_srvopenthreaderr;
                break;
            case 863:
                id = R.string.gtmsg_srvopeneventerr;
                break;
            case 864:
                id = R.string.gtmsg_srvsecurdescerr;
                break;
            case 865:
                id = R.string.gtmsg_srvnosharedmemerr;
                break;
            case 866:
                id = R.string.gtmsg_srvcntcreaappdesktop;
                break;
            case 867:
                id = R.string.gtmsg_srvcntinitdskobj;
                break;
            case 868:
                id = R.string.gtmsg_srvwfrdsknotfound;
                break;
            case 869:
                id = R.string.gtmsg_srverrmultipath;
                break;
            case 871:
                id = R.string.gtmsg_srvdatabaselocked;
                break;
            case 872:
                id = R.string.gtmsg_srvmaptousernotfound;
                break;
            case 873:
                id = R.string.gtmsg_srverrstartappmap;
                break;

            default:
                id = R.string.gtmsg_srvgenerrstartapp;
        }
        return id;
    }

    /**
     * For a non-empty message, wraps the payload in a HeaderReader on the window table and records
     * the message size and offset with it. An empty message leaves the table unchanged. Returns 0.
     */
    private int handleSessionInfo(Message2 message) throws GteException {

        if (message.getSize() > 0) {
            PrefixedRecord r4 = new PaletteHeader(message.getAttachedBuffer());
            desktop.windowTable.target = new HeaderReader(r4.getPayload(), r4.getSize());
            if (desktop.windowTable.target != null) {
                desktop.windowTable.size = message.getSize();
                desktop.windowTable.offset = message.getOffset();
            }
            else {
                throw new GteException(1, 1);
            }
        }
        return 0;
    }

    /**
     * Plays a sound for a query. Sub-kind 1 plays a frequency for a given time, and 2 and 3 play a
     * tone. Every query except sub-kind 3 is answered with an 8-byte type-100 message whose first
     * int is 1 on success and otherwise 0. An empty message or an unknown sub-kind is still
     * answered, with 0.
     */
    private int handleQueryResponse(Message2 message) throws GteException, CryptoException {
        boolean result = false;
        boolean ack = true;
        if (message.getSize() > 0) {
            ByteBuffer data4 = message.getAttachedBuffer();
            TripleRecord r3 = new DefaultTripleRecord(data4);

            switch (r3.getFirst()) {
                case 1:
                    result = ViewportController.getInstance().playFrequency(r3.getSecond(), r3.getThird());
                    break;
                case 2:
                    result = ViewportController.getInstance().playTone(r3.getSecond());
                    break;
                case 3:
                    // this query is not acknowledged
                    ack = false;
                    result = ViewportController.getInstance().playTone(r3.getSecond());
                    break;

            }
        }
            if (ack) {
            // The record wraps the buffer returned by buildMessage, so the two setters fill that
            // message before sendAnswer sends it with the incoming message's level.
            IntRecord r4 = new DefaultIntRecord(desktop.pipeline.buildMessage(checksum, (short)100, 8,(short)0, 0));
            r4.setFirst(result ? 1 : 0);
            r4.setSecond(0);
            desktop.pipeline.sendAnswer(checksum, message.getLevel());
        }
        return 0;
    }

    /**
     * Opens a server-side path over HTTP: the first name becomes the path, the record's count
     * becomes the port, and the session's address becomes the host. The rewritten token list is
     * handed to a new DownloadTask. A null message or an empty first name does nothing.
     */
    private int handleOpenUrl(Message2 message) {
        if (message != null) {
            NameRecord names = new NameListRecord(message.getAttachedBuffer());
            String[] tokens = names.getNames();
                if (tokens != null && tokens.length>0 && tokens[0]!= null) {
                StringBuilder urlStr = new StringBuilder("http://");
                urlStr.append(launchOptions.address);
                short port = names.getCount();
                if (port > 0 && port != 80) {
                    urlStr.append(':').append(port);
                }
                // A slash is added unless the path already starts with one, so "/a" and "a" both
                // give a single slash.
                if (tokens[0].length()<=0 || tokens[0].charAt(0)!='/') {
                    urlStr.append('/');
                }
                urlStr.append(tokens[0]);
                DownloadTask task = new DownloadTask(logger);
                // Only the first token is replaced by the full URL; the remaining tokens go to the
                // task unchanged.
                tokens[0] = urlStr.toString();
                task.execute(tokens);
            }
        }
        return 0;
    }

    /**
     * Stores the record as the desktop surface record. With netStat on, it removes this message's
     * size plus flags from the received-byte counter and a third of that from the wire-byte
     * counter; e.g. 90+30 takes 120 and 40.
     */
    private int handleFlowControl(Message2 message) {
        if (message != null) {
            ExtendedRecord r4 = new ExtendedRecord(message.getAttachedBuffer());
            desktop.surface = r4;
            if (launchOptions.netStat) {
                desktop.pipeline.recvBytes -= message.getSize () + message.getFlags();
                desktop.pipeline.recvWireBytes -= (message.getSize() + message.getFlags())/3;
            }
        }
        return 0;
    }

    /**
     * Builds the login packet for servers below 0x03050701. It has the same fields as
     * buildLoginPacket, but the strings are single bytes from getBytes, nothing is padded, the
     * address prefix is never used, the checksum sums the name's bytes rather than its chars, and
     * no header trailer is set.
     */
    private ByteBuffer buildLegacyLoginPacket() {
        ByteBuffer outBuffer = ByteBuffer.allocate(2048);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (outBuffer != null) {
            int i;
            int num_weight = 0;
            StringBuffer severCommand = new StringBuffer(1024);
            byte[] cryptKey = new byte[31];
            byte[] localKey = new byte[32];
            byte[] cryptUser = new byte[32];
            String userName = launchOptions.user;
            String password = launchOptions.password;
            String domain = launchOptions.domain;
            if (domain == null) {
                // A null domain becomes an empty string, so only its terminating zero is written.
                domain = "";
            }
            String extra = launchOptions.extra;
            String fileName = launchOptions.fileName;
            String hostName = launchOptions.hostName;
            String trailer = launchOptions.trailer;
            if (hostName != null) {
                if (hostName.contains(" ")) {
                    severCommand.append('"').append(hostName).append('"');
                }
                else {
                    severCommand.append(hostName);
                }
            }
            if (trailer != null) {
                severCommand.append(' ').append(trailer);
            }
            Arrays.fill(cryptKey, (byte)0);
            byte[] passBuffer = password.getBytes();
            // As in the newer layout, the last key byte is left zero so the later scans for a zero
            // byte end inside the array.
            System.arraycopy(passBuffer, 0, cryptKey, 0, Math.min(passBuffer.length, cryptKey.length - 1));
            checksum.scramble(cryptKey);
            if (launchOptions.extra != null) {
                byte[] extraBuffer = launchOptions.extra.getBytes();
                System.arraycopy(extraBuffer, 0, localKey, 0, extraBuffer.length);
                localKey[extraBuffer.length] = 0;

            }
            else {
                localKey[0]='\0';
            }
            System.arraycopy(passBuffer, 0, cryptUser, 0, Math.min(passBuffer.length, cryptUser.length));


            byte[] userNameBuffer = userName.getBytes();


            for (i=0; i<userNameBuffer.length; i++) {
                num_weight += userNameBuffer[i]&0xff;
            }
            int pwLength;
            for (pwLength=0; cryptKey[pwLength]!=0; pwLength++);
            for (i=0; i<pwLength; i++) {
                num_weight += cryptKey[i]&0xff;
            }
            checksum.mix(localKey, num_weight);
            checksum.mix(cryptUser, num_weight);



            ((Buffer) outBuffer).position(24);

            outBuffer.put(userNameBuffer);
            outBuffer.put((byte)0);
            // i ends as the key length plus one, so the put includes the terminating zero.
            for (i=0; cryptKey[i]!=0; i++);
            i += 1;
            outBuffer.put(cryptKey, 0, i);
            // The key bytes follow directly, with no even-offset alignment as in the newer layout.
            outBuffer.put(cryptUser, 0, 30);
            if (fileName != null) {
                byte[] fileNameBuffer = fileName.getBytes();
                outBuffer.put(fileNameBuffer);
            }
            outBuffer.put((byte)0);
            outBuffer.put(severCommand.toString().getBytes());
            outBuffer.put((byte)0);
            // 31 key bytes are written and the domain starts right after them, without the extra
            // zero byte the newer layout leaves.
            outBuffer.put(localKey, 0 , 31);
            outBuffer.put(domain.getBytes());
            outBuffer.put((byte)0);
            outBuffer.putInt(launchOptions.reservedM);
            outBuffer.putInt(launchOptions.reservedN);
            outBuffer.putShort(launchOptions.reservedO);
            outBuffer.putInt(launchOptions.reservedP);
            outBuffer.putInt(launchOptions.reconnectTime);
            outBuffer.putShort((short)context.getResources().getInteger(R.integer.wflangid));
            ((Buffer) outBuffer).flip();
            ConfigRecord cfg = new ConfigRecord(outBuffer);

            cfg.setShortA((short)1);
            short inetAdapterNum = 0;
            cfg.setLength(getPackedVersion());
            cfg.setShortB(inetAdapterNum);
            cfg.setShortB((short) (cfg.getFlags() | 0x40 | 0x400));
            if (!launchOptions.fontMap) {
                cfg.setShortB((short) (cfg.getFlags() | 0x1000));
            }

        }
        return outBuffer;
    }

    /**
     * Connects and completes the login exchange. It returns 1 whenever progress reports
     * cancellation at one of its checkpoints, and 0 only after the receive thread is requested.
     * Every failure is thrown as a GteException or ZoomException with its own code.
     */
    private int performHandshake() throws CryptoException, GteException {
        ByteBuffer buffer = null;
        HostPort hostPort = new HostPort();
        int result = 1;
        if (progress.isCancelled()) {
            return result;
        }

        desktop.pipeline.initialize(2, 4000000, 65536);
        // The session becomes the pipeline's decoder, so incoming packets reach read.
        desktop.pipeline.swapDecoder(this);
        desktop.pipeline.attachContext(context);



        hostPort.port = launchOptions.port;
        hostPort.host = launchOptions.address;
        desktop.pipeline.setReconnectTimeout(launchOptions.reconnectTime);
        if (launchOptions.debugMode) {
            // In debug mode the handshake stops before connecting and reports error 51 with the
            // address and port.
            throw new GteException(51, 1, launchOptions.address
                    , launchOptions.port, -1);
        }
        try {

            if (hostPort.host == null) {
                throw new ProtocolException(-20);

            }
            // The sequence value is sent only when bit 0x80 of dirtyMask1 is set; otherwise 0 is
            // passed.
            buffer = desktop.pipeline.connect(hostPort, this, launchOptions.fip,
                    (launchOptions.dirtyMask1&0x80) == 0? 0
                            : launchOptions.sequence);

        }
        catch(ProtocolException pex) {
            int id = 0;
            String message = pex.getMessage();
            // An empty exception message counts as none. Then bit 64 is added to the flags and the
            // code's string id, as a decimal string, takes the message's place.
            if ("".equals(message)) message = null;
            if (message == null) {
                 result |= 64;
                 id = errorToStringResource(pex.code);
            }
            // Code -24 gets its own error 86 with flags 0x20 and 0x100 added. Every other code
            // becomes error 52 with 0x20 and carries the original code; e.g. -12 with no text
            // gives 52, flags 0x61 and the id of gtmsg_appportnotfound.
            if (pex.code == -24) {
                 throw new GteException(86,
                         result|0x20|0x100, message != null?
                                 message : Integer.toString(id));

             }
            throw new GteException(52, result | 0x20,
                    message == null? Integer.toString(id) : message, pex.code
                            );
        }

        if (progress.isCancelled()) {
            return result;
        }
        short[] table = desktop.pipeline.tunnel.getAltPorts();
        // The server must supply the alternate port table; without it the session fails with 91.
        if (table == null) {
            throw new GteException(91, 1);
        }
        desktop.bufferPool.parse(table);
        desktop.bufferPool.validate();
        // Port and address are copied back from hostPort, the object that was handed to connect.
        launchOptions.port = hostPort.port;
        launchOptions.setAddress(hostPort.host);
        launchOptions.applyFlags(desktop.pipeline.tunnel.serverTokenHigh, desktop.pipeline.tunnel.serverTokenLow);
        desktop.palette.serverType = buffer.getShort(20);
        // Each version short holds a major number in its high byte and a minor number in its low
        // byte; e.g. 0x0502 gives major 5, minor 2.
        desktop.palette.serverMajor = (short)(buffer.getShort(22)/256);
        desktop.palette.serverMinor = (short)(buffer.getShort(22)&(0xff));
        desktop.palette.buildMajor = (short)(buffer.getShort(24)/256);
        desktop.palette.buildMinor = (short)(buffer.getShort(24)&(0xff));
        desktop.palette.revMajor = (short)(buffer.getShort(26)/256);
        desktop.palette.revMinor = (short)(buffer.getShort(26)&(0xff));
        desktop.palette.flags = buffer.getShort(28);
        desktop.palette.levelMajor = (short)(buffer.getShort(30)/256);
        desktop.palette.levelMinor = (short)(buffer.getShort(30)&(0xff));
        desktop.palette.sessionId = buffer.getInt(32);
        // The session id from offset 32 seeds the checksum, so every later build and send uses
        // session-specific state.
        checksum.seed = desktop.palette.sessionId;

        // Servers below major 5, and exactly 5.0, are rejected; 5.1 and 6.0 pass.
        if (desktop.palette.serverMajor < 5 || (desktop.palette.serverMajor == 5 && desktop.palette.serverMinor == 0)) {
            throw new GteException(35,
                    1,
                    "Server system not supported for GUI applications",
                    desktop.palette.serverMajor,desktop.palette.serverMinor);
        }
        if (progress.isCancelled()) {
            return result;
        }
        // The reply is read through an InfoRecord over the same buffer after sendData.
        int errCode = desktop.pipeline.sendData(checksum, buffer);
        InfoRecord ir = new InfoRecord(buffer);
        // Return code 2000 ends the session through ZoomException(0) rather than as an error.
        if (errCode == 2000) {
            throw new ZoomException(0);
        }
        if (errCode == 849) {
            // the detailed server error is carried in the reply
            errCode = ir.getTrailer();
        }
        else {
            desktop.cursorX = ir.getTrailer();
            byte address[] = ir.getAddress();
            // The four address bytes are packed big-endian into one int; e.g. 0x0A,0,0,1 gives
            // 0x0A000001.
            desktop.cursorY = ((address[0]&0xff)<<24 | (address[1]&0xff)<<16 | (address[2]&0xff)<<8 | address[3]&0xff);
        }
        if (errCode != 0) {
            int id = serverErrorToStringResource(errCode);
            throw new GteException(53,
                    97,
                    Integer.toString(id), errCode, launchOptions.reservedN);
        }

        // Mode bit 2 marks the login as complete; disconnect sends its suspend message only while
        // this bit is set.
        desktop.mode |= 2;
        if (!progress.isCancelled()) {
            desktop.pipeline.getThread(checksum, 1);
            result = 0;
        }
        return result;

    }
    /**
     * Decoder entry point, called by the pipeline for each incoming packet. The resource is looked
     * up only when kind bit 4 is set and the limit is non-zero. The handlers' return values are
     * ignored, so the method returns 0 unless a handler throws, and statuses 40 and 41 always
     * throw. An unknown status is error 48.
     */
    @Override
    public int read(Message2 message, ThreadContext context) throws GteException, CryptoException {
        AppListTask resource = null;
        if ((message.getKind()&4) != 0) {
            if (message.getLimit() != 0) {
                resource = (AppListTask) desktop.resources.get((short)message.getLimit());
            }
        }
        switch (message.getStatus())
        {
            case 11:
                applyClipRect(message);
                break;
            case 13:
                handleImagePacket(message, context);
                break;
            case 27:
                dispatchDrawPacket(resource, message);
                break;
            case 28:
                handleSessionInfo(message);
                break;
            case 31:
                handleCursorEvent(message);
                break;
            case 40:
                handleQuit(message);
                break;
            case 41:
                handleAppError(message);
                break;
            case 53:
                handleQueryResponse(message);
                break;
            case 62:
                unionDirtyRects(message);
                break;
            case 67:
                handleFlowControl(message);
                break;
            case 79:
                handleOpenUrl(message);
                break;
            default:
                throw new GteException(48, 1, message.getStatus());

        }
        return 0;
    }

    /**
     * Public entry for other callers to end the connection, with or without the suspend exchange.
     */
    public int requestDisconnect(boolean isSuspend) throws GteException, CryptoException {
        return disconnect(isSuspend);
    }

    /**
     * Chooses the login layout by server version; e.g. 0x03050700 gets the legacy byte layout, and
     * 0x03050900 gets the UTF-16 layout with the address prefix allowed.
     */
    @Override
    public ByteBuffer getBuffer(int version) {
        return version < 0x03050701 ? buildLegacyLoginPacket() : buildLoginPacket(version);
    }

    /**
     * Keeps the pipeline on the same Context as the session after a context change.
     */
    @Override
    public void setContext(Context context) {
        super.setContext(context);
        desktop.pipeline.attachContext(context);
    }

    /**
     * Runs the session until an input message with code 18 arrives. It ends after a suspend
     * disconnect; exceptions from dispatch or the pipeline propagate. The parameter hides the
     * checksum field, and the caller passes that field.
     */
    public void processMessages(Checksum checksum) throws GteException, CryptoException, InputException {
        int drops = 0;
        boolean waitReq = false;
        while (true) {
            InputMessage message = nextMessage();
            if (message != null) {
                waitReq = false;
                drops++;
                if (desktop.desktopWindow != null) {
                    // With a desktop window, a message is dispatched only when the window's own
                    // dispatch returns true, after reset restores it. Without a window every
                    // message is dispatched directly.
                    if (desktop.desktopWindow.dispatch(message)) {
                        message.reset();
                        message.dispatch();
                    }
                }
                else {
                    message.dispatch();
                }
                // The code is checked after dispatch, so a code-18 message still reaches the
                // window before the session suspends.
                if (message.code == 18) {
                    disconnect(true);
                    break;
                }
            }
            else {
                waitReq = true;
            }

            if (waitReq) {
                // When no input message is queued, the pipeline is pumped once and the thread then
                // waits on this object.
                desktop.pipeline.processMessages(checksum, 0);
               synchronized (this) {
                   try {
                        // notify wakes one thread waiting on this session before this thread
                        // starts its own wait.
                        notify();
                        // bounded: a post or a received message whose notify came before this wait
                        // is taken on the next pass
                        wait(100);
                   } catch (InterruptedException ignored) {}
               }
            }
        }
    }

    @Override
    public void handleData(final byte[] data) {
        // Forwards data to the tunnel's address check only while the desktop, pipeline and tunnel
        // all exist, so after reset the call is ignored.
        if (desktop != null && desktop.pipeline != null && desktop.pipeline.tunnel !=null )
        desktop.pipeline.tunnel.checkLocalAddress(data);
    }

    /**
     * Closes the connection. A suspend on a completed login first sends a type-13 message holding
     * a zero short and flushes it. In every other case, even when the pipeline reports no
     * connection, it calls pipeline.disconnect directly. Always returns 0.
     */
    public int disconnect(boolean isSuspend) throws GteException, CryptoException {
        if (desktop.pipeline.isConnected()) {
            if (!isSuspend || (desktop.mode & 2) == 0) {
                desktop.pipeline.disconnect();
            }
            else {
                DefaultShortBase r4 = new DefaultShortBase(desktop.pipeline.buildMessage(checksum, (short)13, 4, (short)0,0, (short)-1));
                r4.setShortValue((short)0);
                desktop.pipeline.commit(checksum);
                // Holding the pipeline's monitor keeps other code that locks the pipeline out
                // between the flush, the clearing of mode bit 2 and the final disconnect.
                synchronized (desktop.pipeline) {
                    desktop.pipeline.flush(checksum, "TECLEANCOM");
                    desktop.mode &= ~2;
                    try {
                        // The lock is held for about one second after the flush and before the
                        // disconnect; an interrupt cuts the pause short and is ignored.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ignored) {
                    }
                    desktop.pipeline.disconnect();
                }
            }
        }
        else {
            desktop.pipeline.disconnect();
        }
        return 0;

    }

    @Override
    public void reset() {
        // After this the desktop and checksum are null, so only handleData, which checks for a
        // null desktop, may still be called on this object.
        super.reset();
        desktop.release2();
        desktop = null;
        checksum = null;
    }

    /**
     * Main entry for a session. It reports progress, configures logging, handshakes, fills the
     * input-state record, starts the application, sends the screen size, creates the desktop and
     * runs the message loop. It returns 1 when cancelled at any checkpoint and 0 otherwise.
     * progress.end always runs, even when a step throws.
     */
    public int loadPackageInfo() throws GteException, CryptoException, InputException {
        int exitCode = 1;
       progress.setProgress(4000);
        if (progress.isCancelled()) {
            exitCode = 1;
        }
        else {
            progress.showMessage(context.getString(R.string.msg_connect_connecting_with, launchOptions.address));
            try {
                    String basePath = getLogPath();
                    if (basePath != null) AppLogger.configureLogs(4,
                            2,basePath, basePath);
                    // The current thread's id is stored in lastUpdate.
                    desktop.lastUpdate = Thread.currentThread().getId();
                    AppLogger.logMessage(4, 2, getVersionName(), "MTE started");
                if (launchOptions.noErrorMessages) {
                    // With noErrorMessages set, the last error is set to 1 before connecting.
                    ErrorMessages.setLastError(1);
                }
                if (progress.isCancelled()) {
                    exitCode = 1;
                }
                else {
                    int status = 0;
                    // With reservedN non-zero the handshake runs as is. Otherwise user, password,
                    // address and host name must all be present, or error 78 tagged "mte" is
                    // thrown first.
                    if (launchOptions.reservedN != 0) {
                        status = performHandshake();
                    }
                    else {
                        if (launchOptions.user == null || launchOptions.password == null
                                || launchOptions.address == null ||launchOptions.hostName == null) {
                            throw new GteException(78, 1, "mte");
                        }
                        status = performHandshake();
                    }
                    if (progress.isCancelled()) {
                        exitCode = 1;
                    }
                    else {
                        // an unfinished handshake ends without an error code
                        exitCode = 0;
                        // Nothing past the handshake runs unless it returned 0.
                        if (status == 0) {
                            // Each boolean option is stored as a 0/1 short in the record that
                            // startApplication receives with the desktop.
                            desktop.inputState.setKind(launchOptions.compression);
                            desktop.inputState.setField4((short)1);
                            desktop.inputState.setField6(launchOptions.reservedP);
                            desktop.inputState.setField8((short)(launchOptions.printEnabled ? 1 : 0));
                            desktop.inputState.setField10((short)(launchOptions.binaryPrint ? 1 : 0));
                            desktop.inputState.setField14(launchOptions.binaryPrintMode);
                            desktop.inputState.setField16((short)(launchOptions.noDefaultPrinter ? 1 : 0));
                            desktop.inputState.setField12((short)(launchOptions.fileEmf ? 1 : 0));
                            desktop.inputState.setField18((short)(launchOptions.serverPrint ? 1 : 0));
                            desktop.inputState.setField20(launchOptions.cropType);
                            desktop.inputState.setField22(launchOptions.mwMap);
                            desktop.inputState.setField24((short)(launchOptions.netStat ? 1 : 0));
                            desktop.inputState.setField26((short)(launchOptions.windowPaint ? 1 : 0));
                            desktop.inputState.setField28((short)(launchOptions.active ? 1 : 0));
                            desktop.inputState.setField30((short)(launchOptions.smooth ? 1 : 0));
                            desktop.inputState.setField32(launchOptions.colorDepth);
                            desktop.inputState.setField34((short)(launchOptions.fontMap ? 1 : 0));
                            desktop.inputState.setField36((short)(launchOptions.colorMapEnabled ? 1 : 0));
                            short flags = 0;
                            if (launchOptions.craEnabled)
                                flags|=1;
                            if (launchOptions.cbwEnabled)
                                flags|=2;
                            // The bit field carries craEnabled as bit 1 and cbwEnabled as bit 2;
                            // both on give 3.
                            desktop.inputState.setField38(flags);
                            desktop.inputState.setField40((short)(launchOptions.serverBws ? 1 : 0));
                            desktop.inputState.setField42((short)1);
                            desktop.inputState.setField44((short)1);
                            // The extra fields are zeroed only when the record is of the wider
                            // type that has them.
                            if (desktop.inputState instanceof ExtendedRecord2) {
                                ((ExtendedRecord2)desktop.inputState).setField46((short)0);
                                ((ExtendedRecord2)desktop.inputState).setField48((short)0);
                            }
                            if (desktop.inputState instanceof FullRecord) {
                                ((FullRecord)desktop.inputState).setField50((short)0);
                                ((FullRecord)desktop.inputState).setField52((short)0);
                                ((FullRecord)desktop.inputState).setField54((short)0);
                                ((FullRecord)desktop.inputState).setField56(0);
                            }
                            if (progress.isCancelled()) {
                                exitCode = 1;
                            }
                            else {
                                progress.showMessage(context.getString(R.string.msg_connect_starting_app));
                                desktop.startApplication(checksum, context);
                                if (progress.isCancelled()) {
                                    exitCode = 1;
                                }
                                else {

                                    // Compression is switched on only after the application has
                                    // started, using the kind stored in inputState.
                                    desktop.pipeline.setCompression(desktop.inputState.getKind());
                                    ViewportController vc = ViewportController.getInstance();
                                    // Desk width and height are cut to shorts and sent with the
                                    // desktop's colour depth.
                                    desktop.updateScreenSize(checksum, (short)vc.getDeskWidth(), (short)vc.getDeskHeight(), desktop.colorBits);

                                    if (progress.isCancelled()) {
                                        exitCode = 1;
                                    }
                                    else {
                                        desktop.createDesktop(checksum);

                                        if (launchOptions.uplinkRate !=0 || launchOptions.downlinkRate !=0 || launchOptions.delay!=0) {
                                            // The throttle is enabled only when at least one of
                                            // uplink, downlink or delay is non-zero.
                                            desktop.pipeline.setThrottle(true, launchOptions.downlinkRate, launchOptions.uplinkRate, launchOptions.delay);
                                        }
                                        if (progress.isCancelled()) {
                                            exitCode = 1;
                                        }
                                        else {
                                            // Progress ends before the loop because
                                            // processMessages blocks for the whole session.
                                            progress.end();
                                            processMessages(checksum);
                                            // After the loop ends, disconnect(false) runs again
                                            // even though the loop already disconnected with
                                            // suspend, and the desktop is then marked connected.
                                            disconnect(false);
                                            desktop.connected = true;
                                            exitCode = 0;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
            finally {
                progress.end();
            }
        }
        return exitCode;
    }

    // WindowSystem: the desktop origin, the desk size and the screen density sent with STARTAPP
    @Override
    public int getOriginX() {
        // The origin is the offset that handlers subtract to turn desktop coordinates into window
        // coordinates.
        return desktop.originX;
    }

    @Override
    public int getOriginY() {
        return desktop.originY;
    }

    @Override
    public int getExtentX() {
        // The extent is the ViewportController desk size, the same values passed to
        // updateScreenSize.
        return ViewportController.getInstance().getDeskWidth();
    }

    @Override
    public int getExtentY() {
        return ViewportController.getInstance().getDeskHeight();
    }

    @Override
    public int getResolutionX() {
        // The density is cut to an int, e.g. 160.7 dpi reports 160.
        return (int) ViewportController.getInstance().getXdpi();
    }

    @Override
    public int getResolutionY() {
        return (int) ViewportController.getInstance().getYdpi();
    }
}
