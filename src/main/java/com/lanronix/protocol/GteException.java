/*
 * Exception carrying a protocol error code, flag bits, and optional info text and numeric
 * arguments, which ErrorMessages.formatError reads to build its texts. Every constructor here sets
 * resId to 0, so formatError's message lookup falls through to the code table.
 */
package com.lanronix.protocol;

public class GteException extends Exception {

	public final int code;
	public final int flags;
	/**
	 * Boxed so that null can mean absent; formatError prints nothing for a null argument.
	 */
	public final Integer numArg1;
	public final Integer numArg2;
	public final int resId;
	public final String info; 
	
	public GteException(int code, int flags) {
		super("Error: "+code);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		this.info = null;
		this.numArg1 = null;
		this.numArg2 = null;
	}
	
	public GteException(int code, int flags, String info) {
		super("Error: "+code+" Info: "+info);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		this.info = info;
		this.numArg1 = null;
		this.numArg2 = null;
	}
	
	/**
	 * info also gets the number as text (for example, 5 gives "5"), so it appears as extra info
	 * alongside the numeric argument.
	 */
	public GteException(int code, int flags, int numArg1) {
		super("Error: "+code+" Info: "+Integer.toString(numArg1));
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		this.info = Integer.toString(numArg1);
		this.numArg1 = numArg1;
		this.numArg2 = null;
	}
	
	
	public GteException(int code, int flags, String info, int numArg1) {
		super("Error: "+code+" Info: "+info+", "+numArg1);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		// Falls back to the number's text when info is null or empty; for example, (null, 7)
		// stores "7".
		this.info = (info != null && info.length() > 0) ? info : Integer.toString(numArg1);
		this.numArg1 = numArg1;
		this.numArg2 = null;
	}
	
	public GteException(int code, int flags, String info, int numArg1, int numArg2) {
		super("Error: "+code+" Info: "+info+", "+numArg1+", "+numArg2);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		this.info = info;
		this.numArg1 = numArg1;
		this.numArg2 = numArg2;
	}

	public GteException(int code, int flags, String info, int numArg1, Throwable cause) {
		super("Error: "+code+" Info: "+info+", "+numArg1, cause);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		this.info = info;
		this.numArg1 = numArg1;
		this.numArg2 = null;
	}

	public GteException(int code, int flags, Throwable cause) {
		super("Error: "+code, cause);
		this.code = code;
		this.flags = flags;
		this.resId = 0;
		// cause must be non-null here, since its message is read directly; a null message leaves
		// info null.
		this.info = cause.getMessage();
		this.numArg1 = null;
		this.numArg2 = null;
	}
}
