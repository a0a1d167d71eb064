/*
 * Watches screen, call and connectivity broadcasts on behalf of Main. Screen-off clears screenOn
 * and calls setIdleTimer(true) when no call is active. A call returning to idle makes the same
 * call only while screenOn is false, so the timer starts once the screen is off and the phone is
 * idle. A connectivity change sends each registered session the device's IPv4 address when the
 * active network is connected, and null in every other case.
 */
package com.lanronix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class ScreenReceiver extends BroadcastReceiver {

	final Main main;
	public boolean screenOn = true;

	ScreenReceiver(Main main) {
		super();
		this.main = main;
	}
	
	/**
	 * Walks the interfaces in enumeration order and returns the four bytes of the first IPv4
	 * address that is not loopback. It returns null when there is none or when the interface list
	 * cannot be read.
	 */
	private byte[] getIpv4Address() {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if (ifaces == null) return null;
			while (ifaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = ifaces.nextElement().getInetAddresses();
				if (addresses == null) continue;
				while (addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();
					if (addr != null && !addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return ((Inet4Address) addr).getAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			screenOn = false;
			TelephonyManager telephony = (TelephonyManager)main.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				main.setIdleTimer(true);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			screenOn = true;
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String state = extras.getString(TelephonyManager.EXTRA_STATE);
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (!screenOn) main.setIdleTimer(true);
				}
			}
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Connecting but not yet connected, failover, disconnected and no active network all
			// send null.
			if (info != null) {
				if (info.isConnectedOrConnecting()) {
					if (info.isConnected()) {
						SessionThread.broadcastBytes(getIpv4Address());
					} else {
						SessionThread.broadcastBytes(null);
					}
				} else if (info.isFailover()) {
					SessionThread.broadcastBytes(null);
				} else {
					SessionThread.broadcastBytes(null);
				}
			} else {
				SessionThread.broadcastBytes(null);
			}
		}
	}

}
