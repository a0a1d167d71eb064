/*
 * Builds a per-device identifier by falling back from the Android ID to the telephony device id,
 * then the SIM serial, then a random id kept in default shared preferences. getHardwareAddress
 * turns the hex part of that identifier into a 6-byte value. Android IDs get the prefix "android-"
 * and every fallback gets "and_".
 */
package com.lanronix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.SecureRandom;

public class DeviceIdUtil {
	public static String getDeviceId(Context context) {
    String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    String devName;
    // isMeaningfulId rejects null, blank or all-zero values, so such ids fall through to the next
    // source.
    if (isMeaningfulId(androidDeviceId)) {
    	devName = "android-"+androidDeviceId;
    } else {
      TelephonyManager tMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	String tDeviceId=tMgr.getDeviceId();
    	if (!isMeaningfulId(tDeviceId)) {//try also the SIM serial number
    	  tDeviceId = tMgr.getSimSerialNumber();
      	if (!isMeaningfulId(tDeviceId)) {//try the stored id
      	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      	  tDeviceId = prefs.getString("unique_id", null);
      	  if (!isMeaningfulId(tDeviceId)) {//generate and store a random id
      	    // The random id is 8 bytes rendered as 16 lowercase hex digits, high nibble first;
      	    // masking with 0x0F after >>>4 drops sign extension, so byte 0xA3 gives "a3".
      	    byte[] uniqueBytes = SecureRandom.getSeed(8);
            StringBuffer uniqueStringBuffer = new StringBuffer();
            for (int i=0; i<8; i++) {
              uniqueStringBuffer.append(Integer.toHexString((uniqueBytes[i]>>>4)&0x0F));
              uniqueStringBuffer.append(Integer.toHexString(uniqueBytes[i]&0x0F));
            }
            tDeviceId = uniqueStringBuffer.toString();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("unique_id", tDeviceId);
            // Committed so later calls find the same id under "unique_id" instead of generating a
            // new one.
            prefsEditor.commit();
          }
      	}
    	}
    	devName = "and_"+tDeviceId;
    }
    return devName;
  }

	private static boolean isMeaningfulId(String id) {
		boolean result = false;
		// One fixed id string is rejected outright, whatever its case.
		if (id!=null && !"9774d56d682e549c".equalsIgnoreCase(id)) {
			// Scans from the end and stops at the first character that is neither '0' nor space;
			// an empty string leaves result false.
			for (int i=id.length()-1; !result && i>=0; i--) {
				char c=id.charAt(i);
				result = c!='0' && c!=' ';
			}
		}
		return result;
  }

  public static byte[] getHardwareAddress(Context context) {
	  byte[] result = new byte[6];
	  String deviceName = getDeviceId(context);
	  //validating and extracting hex string
	  StringBuffer hex = new StringBuffer();
	  // Hex digits are kept and spaces skipped, but any other character clears the buffer, so only
	  // the hex run after the last non-hex character survives; "and_1a2b" yields "1a2b".
	  for (int i=0; i<deviceName.length(); i++) {
		  char c=deviceName.charAt(i);
		  switch (c) {
		  case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
		  case 'a':case 'b':case 'c':case 'd':case 'e':case 'f':case 'A':case 'B':case 'C':case 'D':case 'E':case 'F':
			  hex.append(c);break;
		  case ' ':break;
		  default: hex.setLength(0);break;
		  }
	  }
	  // No hex digits at all returns null instead of an array.
	  if (hex.length()<=0) {
		  result = null;
	  } else {
		  String hexString = hex.toString();
		  //extending to 12 characters (48 bit)
		  while (hexString.length()<12) {
			  hexString = hexString + hexString;
		  }
		  //trimming to 12 chars
		  hexString = hexString.substring(hexString.length()-12);
		  //parsing as int, since values above 0x7f do not fit in a byte
		  int offset = 0;
		  for (int i=0; i<6; i++) {
			  result[i] = (byte)Integer.parseInt(hexString.substring(offset, offset + 2), 16);
			  offset += 2;
		  }
	  }
	  return result;
  }

}
