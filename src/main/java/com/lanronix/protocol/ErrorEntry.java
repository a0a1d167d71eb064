/*
 * Holds one row of the error table used by ErrorMessages: an error code with a full-message and a
 * simplified-message string resource id, where 0 means no text.
 */
package com.lanronix.protocol;

import com.lanronix.client.Window2;

class ErrorEntry {
    public final int code;
    public final int flags; 
    public final int messageResId;
    /**
     * When this is 0, the label falls back to the full message id.
     */
    public final int simplifiedResId;
    public Window2 detail;
    
    public ErrorEntry(int code, int flags, int messageResId, int simplifiedResId) {
    	this(code, flags, messageResId, simplifiedResId, null);
    }
    
    public ErrorEntry(int code, int flags, int messageResId, int simplifiedResId, Window2 detail) {
            this.code = code;
            this.flags = flags;
            this.messageResId = messageResId;
            this.simplifiedResId = simplifiedResId;
            this.detail = detail;
    }
}
