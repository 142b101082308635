package com.drabetix.clapplib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	/**
	 * Which connection is the device currently connected via?
	 * @param context
	 * @return the active NetworkInfo or null if no active connection exists.
	 * */
	public static NetworkInfo getActiveNetworkInfo(Context context){
		// A missing service gives null, which isConnected treats as not connected.
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conMan == null ? null : conMan.getActiveNetworkInfo();
	}
	
	/**
	 * Is the device currently connected (or in the process of connecting)?
	 */
	public static boolean isConnected(Context context){
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		// A connection still being set up counts as connected.
		return networkInfo == null ? false : networkInfo.isConnectedOrConnecting();
	}
	
	public static boolean isConnectedViaWifi(Context context){
		 // Checks the Wi-Fi network specifically, even when another network is the active one;
		 // connecting counts too.
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		 
		 return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
