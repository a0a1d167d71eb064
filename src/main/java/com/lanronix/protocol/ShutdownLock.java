package com.lanronix.protocol;

import android.graphics.Point;
import android.graphics.Rect;

import com.lanronix.client.InputMessage;
import com.lanronix.client.LabelList;
import com.lanronix.client.LogBrush;
import com.lanronix.client.PixelCanvas;
import com.lanronix.client.ViewportController;
import com.lanronix.client.Window2;
import com.lanronix.crypto.CryptoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 
 * Forwards the input messages of a window to the remote agent, keeps track of
 * the mouse moves and the key state, and holds the image surface of the window.
 *
 */

public class ShutdownLock {
    /**
     * Must not be null; the constructor throws NullPointerException otherwise.
     */
    private DesktopSession host;
    private Checksum target;
    public Window2 window;
    public LabelList cursor;
    public Rect lastRect;
    public LogBrush background;
    public short frameId; //sent with every packet; starts with one
    
    public int moveCount, previousLeft, pendingCount, flags;

    /**
     * Six button-state bytes each, filled by readKeyStates; previousKeyState keeps the set sent
     * with previousRequest.
     */
    public byte[] previousKeyState, keyState;
    public InputMessage currentRequest, previousRequest;
    
    public DecodeState surface;	//current image surface
    
    public ShutdownLock(DesktopSession h, Checksum c, Window2 w)
    {	if(h==null || c==null) throw new NullPointerException();
    	host = h;
    	target = c;
    	frameId = 1;
    	surface = new DecodeState();
    	window = w;
    	cursor = null;
    	previousKeyState = new byte[6];
    	keyState = new byte[6];
    	flags = 0;
        lastRect = new Rect(0,0,0,0);
        background = null;
        moveCount = 0;
        previousLeft = 0;
    }
    
    /**
     * Writes the count into buf[0] and (code, state) pairs from buf[1]; returns bytes used, 0 when
     * buf is null. buf needs room for 1+2*256 bytes.
     */
    private int encodeKeys(byte[] buf)
    {
    	/*
    	 * Compress the keyboard state: only pressed keys and the toggled
    	 * NumLock, ScrollLock and CapsLock keys are sent, as pairs of
    	 * key code and state after the leading count.
    	 */
    	int len = 0;
    	if(buf != null) {
	    	byte[] keys = new byte[256];
	    	Arrays.fill(keys, (byte)0);
	    	host.dispatcher.getKeyState(0);
	    	host.dispatcher.copyKeyState(keys);
	    	for(int j=0; j<256; j++)
	    	{	if(keys[j]!=0)
	    		{	if((keys[j]& 0x80) != 0 
	    				|| ((keys[j]& 1) != 0 && (j==144 || j==145 || j==20)))	//NumLock, ScrollLock, CapsLock
	    			{
	    				// With three keys found, pairs sit at 1-2, 3-4, 5-6 and the return value
	    				// is 3*2+1 = 7.
	    				buf[len*2+1] = (byte)j;
	    				buf[len*2+2] = keys[j];
	    				len++;
	    			}//endif
	    		}//endif
	    	}//endfor
	    	// The count is stored as a byte, so 256 pressed keys would wrap to 0.
	    	buf[0] = (byte)len;
	    	len = len * 2 + 1;
    	}
    	return len;
    }//end encodeKeys()
    
    /**
     * Paint the region using the given brush object, or a stock brush
     * when there is none or its style is 1.
     */
    private static void paintRegion(PixelCanvas canvas, Rect rect, LogBrush br)
    {
    	// Style 1 is drawn with stock brush 15 just like a missing brush.
    	if(br == null || br.getStyle() == 1)
    		canvas.paintRect(rect, LogBrush.stock(15));
    	else
    		canvas.paintRect(rect, br);
    }
    
    private void onIdle()
    {
    }
    
    private void onMouseEvent(InputMessage msg) throws GteException, CryptoException
    {
		// The pending move is resent before the click inside one batch, so the agent sees the
		// position first.
		host.pipeline.acquireHold();
		if((flags & 1) != 0)	//any previous move?
		{	resendCurrent();
			flags &= ~1;
		}
    	// extra holds x in the low 16 bits and y in the high 16; repacking as shorts keeps
    	// negative coordinates.
    	Point relative = new Point(msg.extra & 0xFFFF, msg.extra >>> 16);
    	msg.extra = InputMessage.packShortPair((short)relative.x, (short)relative.y);
    	sendWithButtons((short)2, msg);
    	host.pipeline.releaseHold(target);
    	// Bit 4 of flags restores the arrow cursor once and is cleared.
    	if((flags & 4) != 0)
    	{	ViewportController J = ViewportController.getInstance();
    		J.setCursorImage(J.getCursorImage(32512));	//IDC_ARROW
    		flags &= ~4;
    	}
    	moveCount = 0;
	}//end onMouseEvent()
    
    private boolean onKeyDown(InputMessage msg) throws GteException, CryptoException
    {	
    	// Returning true means nothing was sent to the agent.
    	if(msg.index == 229) return true;	//VK_PROCESSKEY: pass-through; no requests sent to server
    	sendWithKeys((short)2, msg);
    	return false;
    }//end onKeyDown()
    
    /**
     * Handle WM_SYSKEYDOWN and WM_SYSKEYUP messages.
     */
    private boolean onSysKey(InputMessage msg) throws GteException, CryptoException
    {	
    	sendWithKeys((short)2, msg);
    	return false; 
    }//end onSysKey()
    
    private boolean onMessage(InputMessage msg) throws GteException, CryptoException
    {	
    	sendWithKeys((short)1, msg);
    	return false;
    }//end onMessage()
    
    /**
     * Send raw data to the remote agent.
     */
    public int writeData(short code, ByteStruct data, int datalen) throws GteException, CryptoException
	{
		// datalen bytes of data are copied into the packet; the source buffer's position and limit
		// are reset afterwards so it can be reused.
		ByteBuffer buf = host.pipeline.buildMessage(target, code, datalen, (short)1, frameId);
		if(datalen>0) {
			ByteBuffer w = data.getBuffer();
			((Buffer)w).limit(datalen);
			buf.put(w);
			((Buffer)w).position(0);
			((Buffer)w).limit(w.capacity());
			((Buffer)buf).position(0);
		}
		host.pipeline.commit(target);
		return 0;
	}//end writeData()
    
    public Message2 sendRequest(short code, InputMessage info, byte[] data, short datalen) throws GteException, CryptoException
    {	return sendRequest(code, info, data, datalen, null);
    }
    
    /**
     * Prepare and send an input message to the agent.
     */
	public Message2 sendRequest(short code, InputMessage info, byte[] data, short datalen, Predicate stopSending) throws GteException, CryptoException
	{
		return sendRequest(code, info, data, datalen, stopSending, 0);
	}
    
    public Message2 sendRequest(short cmd, InputMessage info, byte[] data, short datalen, Predicate stopSending, int moves) throws GteException, CryptoException
    {	return sendRequest(cmd, info, data, datalen, stopSending, moves, false);
    }
    
    public Message2 sendRequest(short cmd, InputMessage info, byte[] data, short datalen, 
    		Predicate stopSending, int moves, boolean precise) throws GteException, CryptoException
    {
    	return sendRequest(cmd, info, data, datalen, stopSending, moves, precise, 0);
    }
    
    public Message2 sendRequest(short cmd, InputMessage info, byte[] data, short datalen, 
    		Predicate stopSending, int moves, boolean precise, int into) throws GteException, CryptoException
	{
		// Bit 8 of cmd asks for a reply; without it the packet is sent and null returned.
		boolean nowait = ((cmd & 8) == 0);
		short flags = (short)1;
		if((cmd&6) != 0)
			flags |= 64;
		// 44 bytes of header and body precede the datalen payload bytes.
		ByteBuffer out = host.pipeline.buildMessage(target, (short)1, 44 + datalen, 
				flags, frameId, (short)moves);
		SessionRecord wr = new SessionHeader(out);
		wr.setVersion(cmd);
		wr.setFlags((short)0);
		// Only precise requests carry the pending count as timestamp; others send 0.
		if(precise)
			wr.setTimestamp(into);
		else
			wr.setTimestamp(0L);
		wr.setLength(datalen);

		BodyRecord b = wr.getBody();
		b.setFirst(info.code);
		b.setThird(info.extra);
		b.setSecond(info.index);
		b.setFourth((int)info.createdAt);
		b.setFifth(info.position.x);
		b.setSixth(info.position.y);
		
		if(datalen>0) wr.writeBytes(data, datalen);
		
		Message2 m2 = null;
		if(nowait)
			host.pipeline.commit(target);
		else
			m2 = host.pipeline.receive(target, stopSending);
		return m2;
	}//end sendRequest()
	
	public void sendWithKeys(short cmd, InputMessage info) throws GteException, CryptoException
	{
		// Sized for the worst case of all 256 keys pressed: 1 + 256*2 = 513 bytes.
		byte[] buf = new byte[1+256*2];
		encodeKeys(buf);
		// The sent length is recomputed from the count byte, e.g. 3 keys give 7.
		sendRequest((short)(cmd|0x40), info, buf, (short)(buf[0]*2+1));
	}//end sendWithKeys()
	
	/**
	 * Always returns null, even though sendRequest may return a reply.
	 */
	public Message2 sendWithButtons(short cmd, InputMessage info) throws GteException, CryptoException
	{
		byte[] buttons = new byte[6];
		readKeyStates(buttons);
		sendRequest((short)(cmd | 0x20), info, buttons, (short)6);
		return null;
	}
	
	private void readKeyStates(byte[] buttons)
	{
		Arrays.fill(buttons, (byte)0);
		// A state with bit 0x8000 set means pressed, stored as 0x80.
		if((host.dispatcher.getKeyState(1) & 0x8000) != 0) buttons[0] = (byte)0x80;
		if((host.dispatcher.getKeyState(2) & 0x8000) != 0) buttons[1] = (byte)0x80;
		if((host.dispatcher.getKeyState(3) & 0x8000) != 0) buttons[2] = (byte)0x80;
		if((host.dispatcher.getKeyState(4) & 0x8000) != 0) buttons[3] = (byte)0x80;
		if((host.dispatcher.getKeyState(5) & 0x8000) != 0) buttons[4] = (byte)0x80;
		if((host.dispatcher.getKeyState(6) & 0x8000) != 0) buttons[5] = (byte)0x80;
	}
	
	/**
	 * Shifts current to previous before taking the new message, so resendPrevious repeats the move
	 * before the latest.
	 */
	private void rememberRequest(InputMessage msg)
	{	previousRequest = currentRequest;
		System.arraycopy(keyState, 0, previousKeyState, 0, keyState.length);
		previousLeft = pendingCount;
		currentRequest = msg;
    	readKeyStates(keyState);
    	pendingCount = 0;
	}
	
	private void onMouseMove(InputMessage msg) throws GteException, CryptoException
	{		
		rememberRequest(msg);
		Point relative = new Point(currentRequest.extra & 0xFFFF, currentRequest.extra >>> 16);
    	currentRequest.extra = InputMessage.packShortPair((short)relative.x, (short)relative.y);
		moveCount ++;
		ViewportController J = ViewportController.getInstance();
		// Moves are held back (flag bit 1) instead of sent when the arrow cursor is shown and more
		// than two moves came in a row, or when merging is on.
		if(host.inputState.getMode() != 0 && J.getCurrentCursor() == J.getCursorImage(32512)
				&& msg.index == 0 && moveCount > 2)
		{	flags |= 1;
    	}
		else if(host.options.dgOptimize && msg.index == 1 && moveCount > 1)
		{	flags |= 1;
		}
		else {
			// Anything not held back is sent at once and clears the pending flag.
			resendCurrent();
			flags &= ~1;
		}
		// Tests bit 0x400 but clears bit 4.
		if((flags & 0x400) != 0)
		{	J.setCursorImage(J.getCursorImage(32512));
			flags &= ~4;
		}
	}//end onMouseMove()
	
	public void resendCurrent() throws GteException, CryptoException
	{	sendRequest((short)34, currentRequest, keyState, (short)keyState.length, 
				null, 0, true, pendingCount);
	}
	
	public void resendPrevious() throws GteException, CryptoException
	{	sendRequest((short)34, previousRequest, previousKeyState, (short)previousKeyState.length, 
				null, 0, true, previousLeft);		
	}
	
	/**
	 * Send the held back mouse move, when it belongs to this window.
	 */
	private void flushPendingMove() throws GteException, CryptoException
	{	if((flags & 1) != 0)
		{	if(currentRequest.target == window)
			{	host.pipeline.acquireHold();
				// After four or more moves the previous position goes first, so the agent gets the
				// last two points of the path.
				if(moveCount >= 4)
					resendPrevious();
				resendCurrent();
				host.pipeline.releaseHold(target);
			}
			// The pending flag and count are cleared even when the move belonged to another
			// window.
			flags &= ~1;
			moveCount = 0;
		}
	}//end flushPendingMove()
	
	private boolean sendValue(int value) throws GteException, CryptoException
	{	ShortRecord b = new DefaultShortRecord(); 
		b.setShortValue((short)0);
		b.setValue(value);
		// 8 bytes of the record are sent with code 15.
		writeData((short)15, b, 8);
		return false;
	}//end sendValue()
	
	/**
	 * Resize the image surface to the given rectangle and paint it with the background brush.
	 * @return false if the surface already has this size
	 */
	public boolean setViewport(Rect window) throws GteException
	{	window.left &= 0xFFFF;
		window.top &= 0xFFFF;
		window.right &= 0xFFFF;
		window.bottom &= 0xFFFF;
		// Only the right and bottom edges decide whether the surface is rebuilt.
		if(surface.image != null && lastRect.right==window.right && lastRect.bottom==window.bottom)
			return false;
    	else if(!window.isEmpty()) {
    		// A non-zero status means the image could not be made and raises error 23.
    		int status = surface.configure(this.host.windowTable, window.right, window.bottom);
    		if( status != 0)
    		{	String logicalId = "DIB";
    			throw new GteException(23, 1, logicalId);
    		}
    		else if(background == null)
    		{
    		}    	    	
    		paintRegion(surface.image, window, background);
    	}//endif		
		// Stored even when empty, so the next call compares against it.
		lastRect = window;
		return true;
	}//end setViewport()

	/**
	 * Handle asynchronous input to the server. Keep track of current mouse position and key state.
	 * @return true if the message was not sent to the agent, false otherwise
	 */
	public boolean dispatch(InputMessage msg) throws GteException, CryptoException
	{	switch(msg.code) {
		case 512:	//WM_MOUSEMOVE
		case 513:
		case 514:
		case 515:
		case 516:
		case 517:
		case 518:
		case 519:
		case 520:
		case 521:
		case 522:	//WM_MOUSEWHEEL
		case 523:
		case 524:
		case 525:
		case 526: {	//WM_MOUSEHWHEEL
	    	// Wheel positions arrive in parent coordinates and are mapped to the window; all mouse
	    	// positions are then shifted by the host offsets.
	    	Point relative = new Point((short)(msg.extra & 0xFFFF), (short)(msg.extra >>> 16));
			if(msg.code == 522 || msg.code == 526)
				window.fromParentPoint(relative);
			msg.position.x = relative.x + host.originX;
			msg.position.y = relative.y + host.originY;
	    	msg.extra = InputMessage.packShortPair((short)msg.position.x, (short)msg.position.y);
			break; }
    	default: break;
		}//endswitch
		// The handlers get a copy, except mouse moves, which keep msg as currentRequest.
		InputMessage copy = new InputMessage(msg);
		switch(copy.code) {
		case 81: return sendValue(copy.extra);	//WM_INPUTLANGCHANGE
		case 256:	//WM_KEYDOWN
		case 257: return onKeyDown(copy);	//WM_KEYUP
		case 260:	//WM_SYSKEYDOWN
		case 261: return onSysKey(copy);	//WM_SYSKEYUP
    	case 513:	//WM_LBUTTONDOWN .. WM_MOUSEHWHEEL
    	case 514:
    	case 515:
    	case 516:
    	case 517:
    	case 518:
    	case 519:
    	case 520:
    	case 521:
    	case 522:
    	case 523:
    	case 524:
    	case 525:
    	case 526: onMouseEvent(copy); break;
    	case 512: onMouseMove(msg); break;	//WM_MOUSEMOVE
    	case 673: flushPendingMove(); break;	//WM_MOUSEHOVER
    	case 675: onIdle(); break;	//WM_MOUSELEAVE
    	case 646: return onMessage(copy);	//WM_IME_CHAR
    	// Unknown messages return true, meaning not sent.
    	default: return true;
		}
		return false;
	}
	
}//end ShutdownLock
