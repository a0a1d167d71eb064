/*
 * Turns a GteException into display texts by looking its code up in a static table of string
 * resources and filling format strings with the error number, extra info and numeric arguments.
 * formatError builds its texts in two passes: first through an en_US context from
 * localizedContext, then through the activity itself. Between the two passes it restores the
 * activity's resource configuration. Table lookups scan linearly and return 0 for an unknown code,
 * which the formatter turns into an empty message. A separate static last-error value is kept
 * outside the class lock.
 */
package com.lanronix.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.lanronix.ResourcesContextWrapper;
import com.lanronix.compat.PlatformCompat;
import com.lanronix.guiclient.R;

import java.util.Locale;

public class ErrorMessages {
	/**
	 * Searched front to back by code, so rows need not follow code order (22 sits after 5, and 44
	 * to 46 come before 41), and the first row wins if a code were repeated. Codes not listed,
	 * such as 86, yield 0. Several network failures (13, 18, 75) share one simplified text.
	 */
	private static ErrorEntry errorTable[] = {
		new ErrorEntry(0, 0, R.string.gtmsg_errunknown, R.string.gtmsg_errunknown),
		new ErrorEntry(1, 0, R.string.gtmsg_errnomem, R.string.gtmsg_errnomem),
		new ErrorEntry(2, 0, R.string.gtmsg_errinvreallocfactor, R.string.gtmsg_errinvreallocfactor),
		new ErrorEntry(3, 0, R.string.gtmsg_errinvid, R.string.gtmsg_errinvid),
		new ErrorEntry(4, 0, R.string.gtmsg_errcntcrthread, R.string.gtmsg_errcntcrthread),
		new ErrorEntry(5, 0, R.string.gtmsg_errcntallthbuf, R.string.gtmsg_errcntallthbuf),
		new ErrorEntry(22, 0, R.string.gtmsg_errinvthnetid, R.string.gtmsg_errinvthnetid),
		/* no message for this code */
		new ErrorEntry(6, 0, 0, 0),
		new ErrorEntry(7, 0, R.string.gtmsg_errcntallcmprbuf, R.string.gtmsg_errcntallcmprbuf),
		new ErrorEntry(8, 0, R.string.gtmsg_errinvcmprlevel, R.string.gtmsg_errinvcmprlevel),
		new ErrorEntry(9, 0, R.string.gtmsg_errcntinitcmpr, R.string.gtmsg_errcntinitcmpr),
		new ErrorEntry(10, 0, R.string.gtmsg_errinvcmdlen, R.string.gtmsg_errinvcmdlen),
		new ErrorEntry(11, 0, R.string.gtmsg_errnospforcmds, R.string.gtmsg_errnospforcmds),
		new ErrorEntry(12, 0, R.string.gtmsg_errcmprfail, R.string.gtmsg_errcmprfail),
		new ErrorEntry(13, 0, R.string.gtmsg_errcntsendtcp, R.string.gtmsg_errnetworkfail),
		new ErrorEntry(14, 0, R.string.gtmsg_errunknthcmd, R.string.gtmsg_errunknthcmd),
		new ErrorEntry(15, 0, R.string.gtmsg_errcntextthinbuf, R.string.gtmsg_errcntextthinbuf),
		new ErrorEntry(16, 0, R.string.gtmsg_errcntreallinbuf, R.string.gtmsg_errcntreallinbuf),
		new ErrorEntry(17, 0, R.string.gtmsg_erruncmprfail, R.string.gtmsg_erruncmprfail),
		new ErrorEntry(18, 0, R.string.gtmsg_errcntreadtcp, R.string.gtmsg_errnetworkfail),
		new ErrorEntry(19, 0, R.string.gtmsg_errsynccmdasbkg, R.string.gtmsg_errsynccmdasbkg),
		new ErrorEntry(20, 0, R.string.gtmsg_errinvdibsize, R.string.gtmsg_errinvdibsize),
		new ErrorEntry(21, 0, R.string.gtmsg_errcntcreadib, R.string.gtmsg_errcntcreadib),
		new ErrorEntry(23, 0, R.string.gtmsg_errcntcreate, R.string.gtmsg_errcntcreate),
		new ErrorEntry(24, 0, R.string.gtmsg_errcntfind, R.string.gtmsg_errcntfind),
		new ErrorEntry(25, 0, R.string.gtmsg_errcntdeletefrom, R.string.gtmsg_errcntdeletefrom),
		new ErrorEntry(26, 0, R.string.gtmsg_errcntinlist, R.string.gtmsg_errcntinlist),
		new ErrorEntry(27, 0, R.string.gtmsg_errcntinhash, R.string.gtmsg_errcntinhash),
		new ErrorEntry(28, 0, R.string.gtmsg_errreftodelrw, R.string.gtmsg_errreftodelrw),
		new ErrorEntry(29, 0, R.string.gtmsg_errcntfndrwfp, R.string.gtmsg_errcntfndrwfp),
		new ErrorEntry(30, 0, R.string.gtmsg_errobjexists, R.string.gtmsg_errobjexists),
		new ErrorEntry(31, 0, R.string.gtmsg_errinvmirrsize, R.string.gtmsg_errinvmirrsize),
		new ErrorEntry(32, 0, R.string.gtmsg_errnoplacefent, R.string.gtmsg_errnoplacefent),
		new ErrorEntry(33, 0, R.string.gtmsg_errnostringmem, R.string.gtmsg_errnostringmem),
		new ErrorEntry(34, 0, R.string.gtmsg_errcntallobjid, R.string.gtmsg_errcntallobjid),
		new ErrorEntry(35, 0, R.string.gtmsg_errnotsupported, R.string.gtmsg_errnotsupported),
		new ErrorEntry(36, 0, R.string.gtmsg_errshouldbewdc, R.string.gtmsg_errshouldbewdc),
		new ErrorEntry(37, 0, R.string.gtmsg_errcntfindwndfdc, R.string.gtmsg_errcntfindwndfdc),
		new ErrorEntry(38, 0, R.string.gtmsg_errbadcondition, R.string.gtmsg_errbadcondition),
		new ErrorEntry(39, 0, R.string.gtmsg_errbadcmprcmd, R.string.gtmsg_errbadcmprcmd),
		new ErrorEntry(40, 0, R.string.gtmsg_errpixnotinpal, R.string.gtmsg_errpixnotinpal),
		new ErrorEntry(44, 0, R.string.gtmsg_errsrchdcmirrored, R.string.gtmsg_errsrchdcmirrored),
		new ErrorEntry(45, 0, R.string.gtmsg_errvirtsrcanddest, R.string.gtmsg_errvirtsrcanddest),
		new ErrorEntry(46, 0, R.string.gtmsg_errmmtextexpected, R.string.gtmsg_errmmtextexpected),
		new ErrorEntry(41, 0, R.string.gtmsg_errcntcopyrgn, R.string.gtmsg_errcntcopyrgn),
		new ErrorEntry(42, 0, R.string.gtmsg_errbadcapture, R.string.gtmsg_errbadcapture),
		new ErrorEntry(43, 0, R.string.gtmsg_errkeyforothth, R.string.gtmsg_errkeyforothth),
		new ErrorEntry(47, 0, R.string.gtmsg_errinvobjtype, R.string.gtmsg_errinvobjtype),
		new ErrorEntry(48, 0, R.string.gtmsg_errinvappcmd, R.string.gtmsg_errinvappcmd),
		new ErrorEntry(49, 0, R.string.gtmsg_errcntregclass, R.string.gtmsg_errcntregclass),
		new ErrorEntry(50, 0, R.string.gtmsg_errgteshutdwn, R.string.gtmsg_errgteshutdwn),
		new ErrorEntry(51, 0, R.string.gtmsg_errcntconnapp, R.string.gtmsg_errcntconnapp),
		new ErrorEntry(52, 0, R.string.gtmsg_errcntconnv1srv, R.string.gtmsg_errcntconnv1srv),
		new ErrorEntry(53, 0, R.string.gtmsg_errcntstartv1app, R.string.gtmsg_errcntstartv1app),
		new ErrorEntry(54, 0, R.string.gtmsg_errwaittrmconn, R.string.gtmsg_errwaittrmconn),
		new ErrorEntry(55, 0, R.string.gtmsg_errgetfunptr, R.string.gtmsg_errgetfunptr),
		new ErrorEntry(56, 0, R.string.gtmsg_errcnthookapi, R.string.gtmsg_errcnthookapi),
		new ErrorEntry(57, 0, R.string.gtmsg_errcntunhookapi, R.string.gtmsg_errcntunhookapi),
		new ErrorEntry(58, 0, R.string.gtmsg_errcntfindcnetlib, R.string.gtmsg_errcntfindcnetlib),
		new ErrorEntry(59, 0, R.string.gtmsg_errcntfindgte, R.string.gtmsg_errcntfindgte),
		new ErrorEntry(60, 0, R.string.gtmsg_errinvcmprrect, R.string.gtmsg_errinvcmprrect),
		new ErrorEntry(61, 0, R.string.gtmsg_errcntsetdsktop, R.string.gtmsg_errcntsetdsktop),
		new ErrorEntry(62, 0, R.string.gtmsg_errcntcreadsktop, R.string.gtmsg_errcntcreadsktop),
		new ErrorEntry(63, 0, R.string.gtmsg_errcntcreadummy, R.string.gtmsg_errcntcreadummy),
		new ErrorEntry(64, 0, R.string.gtmsg_errfunnotsup, R.string.gtmsg_errfunnotsup),
		new ErrorEntry(65, 0, R.string.gtmsg_errconsoleonly, R.string.gtmsg_errconsoleonly),
		new ErrorEntry(66, 0, R.string.gtmsg_errtrmsrvvermismatch, R.string.gtmsg_errtrmsrvvermismatch),
		new ErrorEntry(67, 0, R.string.gtmsg_errtrmappvermismatch, R.string.gtmsg_errtrmappvermismatch),
		new ErrorEntry(68, 0, R.string.gtmsg_errnomodule, R.string.gtmsg_errnomodule),
		new ErrorEntry(69, 0, R.string.gtmsg_errcntgetfun, R.string.gtmsg_errcntgetfun),
		new ErrorEntry(70, 0, R.string.gtmsg_errinvdispmode, R.string.gtmsg_errinvdispmode),
		new ErrorEntry(71, 0, R.string.gtmsg_errgteapiuser, R.string.gtmsg_errgteapiuser),
		new ErrorEntry(72, 0, R.string.gtmsg_errtapiuser, R.string.gtmsg_errtapiuser),
		new ErrorEntry(73, 0, R.string.gtmsg_errsystem, R.string.gtmsg_errsystem),
		new ErrorEntry(74, 0, R.string.gtmsg_errillegalvalue, R.string.gtmsg_errillegalvalue),
		new ErrorEntry(75, 0, R.string.gtmsg_errtcpconnclosed, R.string.gtmsg_errnetworkfail),
		new ErrorEntry(76, 0, R.string.gtmsg_errhookrecurenced, R.string.gtmsg_errhookrecurenced),
		new ErrorEntry(77, 0, R.string.gtmsg_errinvodisize, R.string.gtmsg_errinvodisize),
		new ErrorEntry(78, 0, R.string.gtmsg_errinvgteparams, R.string.gtmsg_errinvgteparams),
		new ErrorEntry(79, 0, R.string.gtmsg_errcntwritefile, R.string.gtmsg_errcntwritefile),
		new ErrorEntry(80, 0, R.string.gtmsg_errcntgetdsktop, R.string.gtmsg_errcntgetdsktop),
		new ErrorEntry(81, 0, R.string.gtmsg_errcntcreaprocess, R.string.gtmsg_errcntcreaprocess),
		new ErrorEntry(82, 0, R.string.gtmsg_errinvbinary, R.string.gtmsg_errinvbinary),
		new ErrorEntry(83, 0, R.string.gtmsg_errcntopen, R.string.gtmsg_errcntopen),
		new ErrorEntry(84, 0, R.string.gtmsg_errcntaccessfflt, R.string.gtmsg_errcntaccessfflt),
		new ErrorEntry(85, 0, R.string.gtmsg_errcntinitialize, R.string.gtmsg_errcntinitialize),
		new ErrorEntry(87, 0, R.string.gtmsg_erractxobjbusy, R.string.gtmsg_erractxobjbusy),
		new ErrorEntry(88, 0, R.string.gtmsg_errsamedesktop, R.string.gtmsg_errsamedesktop),
		new ErrorEntry(89, 0, R.string.gtmsg_errnovercommands, R.string.gtmsg_errnovercommands),
		new ErrorEntry(90, 0, R.string.gtmsg_errcltnotcompatible, R.string.gtmsg_errcltnotcompatible),
		new ErrorEntry(91, 0, R.string.gtmsg_errservertooold, R.string.gtmsg_errservertooold),
		new ErrorEntry(92, 0, R.string.gtmsg_errappsrvvermismatch, R.string.gtmsg_errappsrvvermismatch),
		new ErrorEntry(93, 0, R.string.gtmsg_errcntstartnewgte, R.string.gtmsg_errcntstartnewgte2),
		new ErrorEntry(94, 0, R.string.gtmsg_errinvpasswdchar, R.string.gtmsg_errinvpasswdchar),
		new ErrorEntry(95, 0, R.string.gtmsg_errinvcmdversion, R.string.gtmsg_errinvcmdversion),
		new ErrorEntry(96, 0, R.string.gtmsg_errcntaccprinter, R.string.gtmsg_errcntaccprinter)
	};
	
	/**
	 * Plain static field that is read and written without the class lock the other methods take.
	 */
	private static int lastError = 0;
	
	public static int getLastError() { return lastError; }
	
	/**
	 * Swaps in the new value and returns the one it replaced; for example, with lastError 13,
	 * setLastError(0) returns 13 and leaves 0.
	 */
	public static int setLastError(int lastErr) { 
		int oldError = lastError;
		lastError = lastErr; 
		return oldError;
	}
	
	/**
	 * Looks up only by code; the caller checks ge.resId before calling this.
	 */
	private static synchronized int getMessageResId(GteException ge) {
		return getMessageResId(ge.code);
	} 
	
	/**
	 * Returns the activity itself when its locale is already English with country US. Otherwise it
	 * wraps the activity with a Resources built from the same assets and display metrics but an
	 * en_US configuration. Example: en_GB fails the country test and de_US fails the language
	 * test, so both get the English wrapper.
	 */
	private static Context localizedContext(Activity activity) {
		// Defaults to the activity, so formatError can compare identity to tell whether a wrapper
		// was created.
		Context localizedContext = activity;
		Configuration configuration = activity.getResources().getConfiguration();
		String country = configuration.locale.getCountry();
		if( (country != null && ! country.equals("US"))
				//always use english error messages on foreign devices 
				|| ! "en".equals(configuration.locale.getLanguage()) ) {
			
			// Copied so the activity's own configuration object is not changed.
			Configuration configurationEn = new Configuration(configuration);
			PlatformCompat.getInstance().setLocale(configurationEn, new Locale("en", "US"));
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Shares the activity's AssetManager; only the configuration differs.
			Resources resources = new Resources(activity.getAssets(), metrics, configurationEn);
			localizedContext = new ResourcesContextWrapper(activity, resources);
		}
		return localizedContext;
	}

	/**
	 * Formats the error in the activity's language and also in English.
	 * @param ge - GteException to describe
	 * @param activity - activity whose resources give the texts
	 * @return - error info
	 */
	public static synchronized TextInfo  formatError(GteException ge, Activity activity) {
		String captionMask = activity.getString(R.string.gtmsg_error);
		// extra receives the English full text, value the activity-language full text, and label
		// the short simplified text.
		TextInfo errorInfo = new TextInfo();
		
		// Saved before the English context is built, so the finally block can restore the
		// activity's resources to them.
		Configuration configuration = activity.getResources().getConfiguration();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		
		//english version of the message
		Context eaContext=null;
		// English pass; the try ensures the restore below runs even if a string lookup or format
		// throws.
		try {
			eaContext = localizedContext(activity);
			String caption = eaContext.getString(R.string.gtmsg_error);
			// 0x100: no error number
			String errnoText = (ge.flags & 0x100) != 0 ? "" : 
					eaContext.getString(R.string.gtmsg_error_num, ge.code); 
			
			
			// With flag 0x40, info holds a decimal string resource id. If it does not parse or the
			// id is not found, the raw info text is used instead, and a null info ends as an empty
			// string.
			String extraInfo = "";
			// 0x40: info holds a string resource id
	        if( (ge.flags & 0x40) != 0 ) {
	        	try {
	        		extraInfo = eaContext.getString(Integer.valueOf(ge.info).intValue());
	        	} catch (Exception e) {
	        		extraInfo = ge.info;
	        	}
	        } else {
	        	extraInfo = ge.info;
	        }
	        extraInfo = extraInfo != null ? extraInfo : "";
	        
	        
			// 0x20: show only the additional description
			if( (ge.flags & 0x20 ) != 0 ) {
				// Flag 0x20 drops the table message and shows only the number, the extra info and
				// the numeric arguments; a null numArg becomes an empty string rather than the
				// text null.
				errorInfo.extra = eaContext.getString( R.string.msg_error_gte_full_addesc_only, 
						errnoText,
						extraInfo,
						ge.numArg1 == null ? "" : eaContext.getString( R.string.msg_error_gte_one_numarg, ge.numArg1), 
						ge.numArg2 == null ? "" : eaContext.getString( R.string.msg_error_gte_one_numarg, ge.numArg2));
				
			} else {
				// A resource id carried by the exception wins, and the table is consulted only
				// when it is 0. A final 0 (for example code 6, or an unlisted code) leaves the
				// message slot empty.
				int messageResId = ge.resId;
				if( messageResId == 0) {
					messageResId = getMessageResId(ge);
				}
		        
				errorInfo.extra = eaContext.getString( R.string.msg_error_gte_full, 
								errnoText, messageResId != 0 ? eaContext.getString(messageResId) : "",
								extraInfo,
								ge.numArg1 == null ? "" : eaContext.getString( R.string.msg_error_gte_one_numarg, ge.numArg1), 
								ge.numArg2 == null ? "" : eaContext.getString( R.string.msg_error_gte_one_numarg, ge.numArg2));
			}
		} finally {
			//reset localization
			if( eaContext != null && eaContext != activity ) {
				// Reapplies the configuration saved at the start, so the activity-language strings
				// read below come from the activity's locale and not from en_US after the English
				// Resources was built over the same assets.
				activity.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
			}
		}

		
		// The second pass repeats the English steps with the activity's own strings, so any change
		// to flag handling must be made in both passes.
		String extraInfo = "";
        if( (ge.flags & 0x40) != 0 ) {
        	try {
        		extraInfo = activity.getString(Integer.valueOf(ge.info).intValue());
        	} catch (Exception e) {
        		extraInfo = ge.info;
        	}
        } else {
        	extraInfo = ge.info;
        }
        extraInfo = extraInfo != null ? extraInfo : "";
        
        // With flag 0x100 the error-number text is empty; otherwise ge.code is formatted into
        // gtmsg_error_num.
        String errnoText = (ge.flags & 0x100) != 0 ? "" : 
				activity.getString(R.string.gtmsg_error_num, ge.code); 
		if( (ge.flags & 0x20 ) != 0 ) {
			errorInfo.value = activity.getString( R.string.msg_error_gte_full_addesc_only, 
					errnoText,
					extraInfo,
					ge.numArg1 == null ? "" : activity.getString( R.string.msg_error_gte_one_numarg, ge.numArg1), 
					ge.numArg2 == null ? "" : activity.getString( R.string.msg_error_gte_one_numarg, ge.numArg2));
			
			// In 0x20 mode the label pairs the number with the extra info, since there is no table
			// message.
			errorInfo.label = activity.getString(R.string.msg_error_gte_simplified, errnoText, extraInfo);
			
		} else {
			// Same precedence as in the English pass: ge.resId first, then the table, then an
			// empty message.
			int messageResId = ge.resId;
			if( messageResId == 0) {
				messageResId = getMessageResId(ge);
			}
			
			errorInfo.value = activity.getString( R.string.msg_error_gte_full, 
					errnoText, messageResId != 0 ? activity.getString(messageResId) : "",
							extraInfo,
							ge.numArg1 == null ? "" : activity.getString( R.string.msg_error_gte_one_numarg, ge.numArg1), 
					ge.numArg2 == null ? "" : activity.getString( R.string.msg_error_gte_one_numarg, ge.numArg2));
			
	        // Example: code 13 gives the send failure as its message but the shared network
	        // failure as its label. If the table's simplified id is 0, the full message id is
	        // used, including a nonzero ge.resId.
	        int messageResIdSimpl = getSimplifiedResId(ge);
	        if( messageResIdSimpl == 0 ) {
	        	messageResIdSimpl = messageResId;
	        }
			errorInfo.label = activity.getString(R.string.msg_error_gte_simplified, errnoText, messageResIdSimpl != 0 ? activity.getString(messageResIdSimpl) : "");
		}
		return errorInfo;
	}

	/**
	 * Linear scan that returns the first matching row's messageResId, or 0 when the code is
	 * absent.
	 */
	public static synchronized int getMessageResId(int code) {
		for( int i=0; i < errorTable.length; i++) {
			if( errorTable[i].code == code) {
				return errorTable[i].messageResId;
			}
		}
		return 0;
	}
	
	/**
	 * Private overload used by formatError; it takes only the code from ge.
	 */
	private static synchronized int getSimplifiedResId(GteException ge) {
		return getSimplifiedResId(ge.code);
	}
	
	/**
	 * Same scan as getMessageResId, but returns the simplified id; gives 0 for an unlisted code.
	 */
	public static synchronized int getSimplifiedResId(int code) {
		for( int i=0; i < errorTable.length; i++) {
			if( errorTable[i].code == code) {
				return errorTable[i].simplifiedResId;
			}
		}
		return 0;
	}
}
