/*
 * Builds an AlertDialog that turns a caught Throwable into a title, a short message and optional
 * stack-trace details, and logs most errors through AppLogger. The constructor sends the error by
 * type to one of the populate methods, which fill the shared message, details, titleId and flags
 * fields. onCreate then shows either a plain message or the expandable details layout, depending
 * on whether details is null. Button and cancel listeners hold this dialog, remove the managed
 * dialog from the owner activity, wake any thread waiting on the DialogResult, and then call the
 * onRetry, onDismissed or onAcknowledged hooks.
 */
package com.lanronix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanronix.apps.LaunchException;
import com.lanronix.client.InputException;
import com.lanronix.crypto.CryptoException;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.AppLogger;
import com.lanronix.protocol.ErrorMessages;
import com.lanronix.protocol.GteException;
import com.lanronix.protocol.TextInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorDialog extends AlertDialog {
		
	View detailsView = null;
	/**
	 * Dialog id passed to removeDialog or removeDialog2 by the listeners, so it must match the id
	 * the activity used to show this dialog.
	 */
	final int errorCode; 
	private String details = null;
	private String message = null;
	private int titleId = 0;
	private String appVersion;
	private String packageName;

	// bit 1: informational message, bit 2: do not show the dialog
	private int flags = 0;
	/**
	 * Monitor that the listeners and show() notify, so a thread blocked in wait on it resumes; it
	 * may be null, and every notifier checks that first.
	 */
	DialogResult waiter; 
	/**
	 * Set true only by the retry button and false by the cancel paths; it is saved and restored
	 * with the instance state.
	 */
	boolean retry = false;
	/**
	 * Ends true only when a coded error has code 90 and the package name contains "inflector". It
	 * turns the retry buttons into upgrade and not-now buttons, and makes retry open the store.
	 */
	boolean upgradable = false;

	
	public ErrorDialog(Context context, int dialogId, Throwable error, DialogResult result, boolean allowRetry) {
		super(context);		
		errorCode = dialogId;
		waiter = result;
		packageName = context.getPackageName();
		try {
			// An unknown package leaves appVersion empty rather than null, since it is passed to
			// every AppLogger call.
			appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		
		if (error != null)
			populateFromThrowable(error);
		
		// The title is applied after populating because titleId and flags bit 1 are set there.
		applyTitle();
		// With details present, the message is set later in onCreate inside the custom layout
		// instead.
		if (details == null)
			setMessage(message==null ? "" : message);
		
		
		// Clears the flag that populateFromCodedException may have set, so outside such packages a
		// code 90 error gets the ordinary buttons.
		if (!packageName.contains("inflector"))
			upgradable = false;
		
		// With allowRetry false and upgradable false, only an OK button is shown, and cancelling
		// counts as an acknowledgement.
		if (allowRetry || upgradable) {
			// add 're-try' buttons
			setButton(AlertDialog.BUTTON_POSITIVE, context.getString(
					upgradable ? R.string.button_check_upgrade : R.string.button_retry), 
					new RetryClickListener(this));
			setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(
					upgradable ? R.string.button_not_now : R.string.button_cancel), 
					new CancelClickListener2(this));
			setOnCancelListener(new RetryCancelListener(this));
		} else {
			// just close button
			setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_ok), 
			new OkClickListener(this));
			setOnCancelListener(new OkCancelListener(this));
		}
	}
	

	private void populateFromCodedException(GteException e) {

		// The casts require getContext() to be a ContextWrapper whose base context is an Activity.
		TextInfo tInfo = ErrorMessages.formatError(e, (Activity)((ContextWrapper)getContext()).getBaseContext());
		// Code 90 gets no details, so the dialog shows only the label; the same code later sets
		// upgradable.
		if (e.code == 90) {
			details = null;
		} else {
			StringBuilder sb = new StringBuilder();
			// Details are the formatted value text followed by the full stack trace.
			sb.append(tInfo.value).append('\n').append(stackTraceOf(e));
			details = sb.toString();
		}
		message = tInfo.label;
		// Resets flags, then rebuilds them. 0x100 in e.flags sets bit 1 (message title), and bit 1
		// of the last error or 0x10 in e.flags sets bit 2 (do not show). For e.flags 0x110, flags
		// ends as 3.
		flags = 0;
		// Code 86 is logged as a plain message without the exception; every other code logs the
		// exception.
		if (e.code == 86)
			AppLogger.logMessage(1, 2, appVersion, tInfo.extra);
		else
			AppLogger.logException(1, 2, appVersion, tInfo.extra, e);

		if ((e.flags&0x100) != 0)
			flags |= 1;
		if ((ErrorMessages.getLastError() & 1) != 0)
			flags |= 2;
		if ((e.flags&0x10) != 0)
			flags |= 2;
		if (e.code == 90)
			upgradable = true;

	}

	private void populateFromCryptException(CryptoException e) {
		
		// Details always hold this exception's stack trace. The message names the cause's class
		// plus its text when messageOf finds any, or uses this exception's own text when there is
		// no distinct cause.
		details = stackTraceOf(e);
		
		Throwable cause = e.getCause();
		if (cause != null && cause != e) {
			String causeMessage = messageOf(cause);
			if (causeMessage == null) {
				message = getContext().getString(R.string.msg_error_crypt_cause, cause.getClass().getName());
			} else {
				message = getContext().getString(R.string.msg_error_crypt_cause_detail, cause.getClass().getName(), causeMessage);
			}
		} else {
			String myMessage = messageOf(e);
			if (myMessage == null) {
				message = getContext().getString(R.string.msg_error_crypt_simple);
			} else {
				message = getContext().getString(R.string.msg_error_crypt_detail, myMessage);
			}
		}
		AppLogger.logThrowable(1, 2, appVersion, e);
	}

	/**
	 * Maps a launch error code to a fixed resource string kept in message. Details are formatted
	 * from the label, code, subcode and that text, and the caption goes in titleId. msg2 holds the
	 * text used in the log line.
	 */
	private void populateFromVtmException(LaunchException e) {
		String msg = messageOf(e); 
		String msg2 = null;
		
		Context ctx = getContext();
		switch (e.code) {
			// Code 0 uses the exception's own text under an info caption and sets no details, so
			// unless fromCause adds a stack trace the dialog shows a plain message.
			case 0:
				message = msg;
				titleId = R.string.msg_vtm_info_caption;
				msg2 = msg;
				break;
			case 102:
			case 2035:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_crypt_not_capable);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2009:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_noprog);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2039:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_crvtedir);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2055:
			case 2056:
				msg2 = ctx.getString(R.string.msg_vtm_err_crcldir);
				// The message is the fixed text followed by the exception text, and both are also
				// passed to the two-argument format.
				message = msg2 + msg;
				details = ctx.getString(R.string.msg_vtm_formatstr2, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2, msg);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2062:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_cricon);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2063:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_finvlen);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2064:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_cmdline);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2033:
			case 2031:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_connect);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2038:
			case 2041:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_send);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2040:
			case 2042:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_recv);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2034:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_recvkey);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2032:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_dnserror);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2066:
				// Subcode 9999 selects a different text for code 2066; any other subcode uses the
				// generic one.
				if (e.subcode == 9999) {
					message = msg2 = ctx.getString(R.string.msg_vtm_err_pwdchg_srvold);
				} else {
					message = msg2 = ctx.getString(R.string.msg_vtm_err_srvoldver);
				}
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2067:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_srvlt29);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2004:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_txttoolong);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2005:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_noargs);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2012:
				message = msg2 = ctx.getString(R.string.msg_vtm_srvmsg_clnotsup);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2010:
				message = msg2 = ctx.getString(R.string.msg_vtm_srvmsg_upgdisabled);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2048:
				message = msg2 = ctx.getString(R.string.msg_vtm_srvmsg_invcmd);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 101:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_memory);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				// Code 101 is the only case that uses the critical caption.
				titleId = R.string.msg_vtm_critical_caption;
				break;
			case 2098:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_internal);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2074:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_nouserapps);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2070:
			case 2071:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_compress);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			// The braces scope appName to this case; the message ends with the app name.
			case 2037: {
				String appName = ctx.getString(R.string.app_name);
				msg2 = ctx.getString(R.string.msg_vtm_err_novtver);
				message = msg2 + appName;
				details = ctx.getString(R.string.msg_vtm_formatstr2, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2, appName);
				titleId = R.string.msg_vtm_err_caption;
				break;
			}
			case 2085:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_invalidmode);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2086:
			case 2091:
				message = msg2 = ctx.getString(e.code == 2086 
					? R.string.msg_vtm_err_invalidmac : R.string.msg_vtm_err_invalidglobalmac);
				details = ctx.getString(R.string.msg_vtm_formatstr2, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2, msg);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2089:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_nomacs);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2);
				titleId = R.string.msg_vtm_err_caption;
				break;
			case 2090:
				message = msg2 = ctx.getString(R.string.msg_vtm_err_macnogroups);
				details = ctx.getString(R.string.msg_vtm_formatstr2, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg2, msg);
				titleId = R.string.msg_vtm_err_caption;
				break;
			// errors shown with the text carried by the exception itself
			case 2011:
			case 2013:
			case 2046:
			case 2047:
			case 2049:
			case 2058:
			case 2059:
			case 2076:
			case 2077:
			case 2078:
			case 2079:
			case 2080:
			case 2081:
			case 2082:
			case 2083:
				message = msg;
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, msg);
				titleId = R.string.msg_vtm_err_caption;
				msg2 = msg;
				break;
			default:
				// Any other code gets a generic unknown-error text, and msg2 is left null here.
				message = ctx.getString(R.string.msg_vtm_err_unknown);
				details = ctx.getString(R.string.msg_vtm_formatstr, ctx.getString(R.string.msg_vtm_err_label), e.code, e.subcode, message);
				titleId = R.string.msg_vtm_err_caption;
				break;
		};
		
		// Only exceptions with fromCause set get their stack trace, appended after any formatted
		// details, and a log entry such as "ERR: 2032 INFO: 5 " followed by msg2.
		if (e.fromCause) {
			if (details==null || details.length() == 0) {
				details = stackTraceOf(e);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(details).append('\n').append(stackTraceOf(e));
				details = sb.toString();
			}
			StringBuilder sb = new StringBuilder();
			sb.append("ERR: ").append(e.code).append(" INFO: ").append(e.subcode).append(" ").append(msg2);
			AppLogger.logException(1, 2, appVersion, sb.toString(), e);
		}
	}

    /**
     * Sets only message, leaving details null and logging nothing, so I/O errors show as a plain
     * message.
     */
    private void populateFromIOException(IOException e) {
    	int messageId;
    	
    	message = messageOf(e);
    	// Order matters: ConnectException, NoRouteToHostException and PortUnreachableException
    	// extend SocketException, and SocketTimeoutException extends InterruptedIOException, so
    	// each subclass is tested before its parent.
    	if (e instanceof ConnectException) {
    		messageId = R.string.msg_error_connect_exception;
    	} else if (e instanceof NoRouteToHostException) {
    		messageId = R.string.msg_error_no_route_to_host;
    	} else if (e instanceof PortUnreachableException) {
    		messageId = R.string.msg_error_port_unreachable;
    	} else if (e instanceof SocketException) {
    		messageId = R.string.msg_error_socket_exception;
    	} else if (e instanceof SocketTimeoutException) {
    		messageId = R.string.msg_error_socket_timeout;
    	} else if (e instanceof UnknownHostException) {
    		messageId = R.string.msg_error_unknown_host;
    	} else if (e instanceof InterruptedIOException) {
    		messageId = R.string.msg_error_interrupted_io;
    	} else {
    		messageId = R.string.msg_error_io_exception;
    	}
    	
    	Context ctx = getContext();
    	// With exception text, the result is formatted from the category string and that text;
    	// without it, only the category string is used.
    	if (message == null) {
    		message = ctx.getString(messageId);
    	} else {
    		message = ctx.getString(R.string.msg_formatstr_exception_with_details, ctx.getString(messageId), message);
    	}
    	
    }
	
	private void populateFromThrowable(Throwable e) {
		Throwable cause = e.getCause();
		
		if (e instanceof GteException) {
			populateFromCodedException((GteException)e);
		} else if (e instanceof CryptoException) {
			populateFromCryptException((CryptoException)e);
		} else if (e instanceof LaunchException) {
			populateFromVtmException((LaunchException)e);
		} else if (e instanceof IOException) {
			populateFromIOException((IOException)e);
		} else if (e instanceof InputException && cause instanceof GteException) {
			populateFromCodedException((GteException)cause);
		} else if (e instanceof InputException && cause instanceof CryptoException) {
			populateFromCryptException((CryptoException)cause);
		} else if (e instanceof InputException && cause instanceof Exception && cause!=e) {
			populateFromThrowable((Exception)cause);
		} else {
			// Anything else, including an InputException with a null or non-Exception cause, gets
			// the unexpected-error text with the class name and localized message, the stack trace
			// as details, and a log entry.
			message = getContext().getString(R.string.msg_error_unexpected, e.getClass().getName(), e.getLocalizedMessage());
			details = stackTraceOf(e);
			AppLogger.logThrowable(1, 2, appVersion, e);
		}
		
	}
	
	/**
	 * Prefers the trimmed localized message and falls back to the trimmed getMessage. Null or
	 * blank text in both yields null; for example, "  " gives null and " timeout " gives
	 * "timeout".
	 */
	private static String messageOf(Throwable e) {
		String msg = e.getLocalizedMessage();
		if (msg != null) {
			msg = msg.trim();
			if (msg.length() > 0)
				return msg;
		}
		msg = e.getMessage();
		return msg == null ? null : (msg.trim().length() > 0 ? msg.trim() : null);
	}
	
	private String stackTraceOf(Throwable e) {
		StringWriter sw = new StringWriter();
		// Captures the printStackTrace output, including causes, as one string.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	
	/**
	 * A titleId from the launch-error path wins, with 0 meaning none; otherwise flags bit 1
	 * chooses the message title over the error title.
	 */
	private  void applyTitle() {
		if (titleId>0)
			setTitle(titleId);
		else {
			if ((flags & 1) != 0)
				setTitle(R.string.msg_title_message);
			else
				setTitle(R.string.msg_title_error);
		}
	}

	/**
	 * Hook called by RetryClickListener when the dialog is not upgradable; it is empty here for
	 * subclasses to override.
	 */
	public void onRetry() {
	}
	
	/**
	 * Hook called after the negative button or a cancel on the retry dialog.
	 */
	public void onDismissed() {
	}
	
	/**
	 * Hook called after OK or a cancel on the single-button dialog.
	 */
	public void onAcknowledged() {
	}
	
	/**
	 * Tries the market: URI for this package and, when no activity handles it, an http store page
	 * for the same id. It needs an owner activity, and a failure of the second start is not
	 * caught.
	 */
	public void openMarket() {
		try {
			getOwnerActivity().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
		} catch (ActivityNotFoundException noP) {
			getOwnerActivity().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName)));
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// State is read before the layout choice, so a recreated dialog with saved details
		// rebuilds the details layout.
		if (savedInstanceState != null) {
			details = savedInstanceState.getString("details");
			message = savedInstanceState.getString("message");
			titleId = savedInstanceState.getInt("titleId");
			flags = savedInstanceState.getInt("flags");
			retry = savedInstanceState.getBoolean("retry");
		}

		if (details == null) {
			super.onCreate(savedInstanceState);
		} else {
			
			// cheat to supply a new layout
			setMessage(null);
			setView(getLayoutInflater().inflate(R.layout.error_dialog, null));
			super.onCreate(savedInstanceState);
			
			// fill those guys
			((TextView)findViewById(R.id.error_mesage)).setText(message);
			TextView detailsField = (TextView) findViewById(R.id.error_details);
			detailsField.setText(details);
			detailsField.setMovementMethod(ScrollingMovementMethod.getInstance());  
			// Horizontal scrolling keeps stack-trace lines unwrapped, and the movement method lets
			// the field scroll.
			detailsField.setHorizontallyScrolling(true);
			// Stored so DetailsToggleListener can show or hide it; the field's initial visibility
			// comes from the layout.
			detailsView = detailsField;
			((CompoundButton)findViewById(R.id.error_show_details)).setOnCheckedChangeListener(
					new DetailsToggleListener(this));

		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		details = savedInstanceState.getString("details");
		message = savedInstanceState.getString("message");
		titleId = savedInstanceState.getInt("titleId");
		flags = savedInstanceState.getInt("flags");
		retry = savedInstanceState.getBoolean("retry");
		applyTitle();
		if (details == null) {
			setMessage(message == null ? "" : message);
		}
			
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		// These keys must match those read in onCreate and onRestoreInstanceState.
		Bundle bundle = super.onSaveInstanceState();
		
		bundle.putString("details", details);
		bundle.putString("message", message);
		bundle.putInt("titleId", titleId);
		bundle.putInt("flags", flags);
		bundle.putBoolean("retry", retry);
		
		return bundle;
	}

	@Override
	public void show() {
		// Flags bit 2 suppresses the dialog: nothing is shown and no listener runs, but a waiting
		// thread is still woken, and its result keeps its prior value.
		if ((flags&2) != 0) {
			if (waiter != null)
				synchronized (waiter) {
					waiter.notify();
				}
		} else
			super.show();
	}
}
