package kr.ac.lanririo.m.util.helper;

import android.content.Context;
import android.os.PowerManager;

public class DeviceInfoHelper {

	/**
	 * Whether the screen is on. The password checks ask for the password when it is off.
	 */
	public static boolean isAppScreenOnOff(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// This asks the current power state on every call. Nothing is cached.
		return powerManager.isInteractive();
	}

	/**
	 * The screen's width in pixels.
	 */
	public static int getWidth(Context context) {
		// The width belongs to the current orientation, so it changes on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
