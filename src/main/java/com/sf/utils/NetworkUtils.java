package com.sf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Clase Respomsable de leer la direccion MAC   del dispoisitovo android
 * 
 *
 */
public class NetworkUtils {

	private static final String TAG = NetworkUtils.class.getSimpleName();

	/**
	 * buildConfigDebug only controls two of the log calls; the others always log.
	 */
	public static boolean buildConfigDebug;


	private static SharedPreferences prefs;
	private static String macAddress;

	/**
	 * Obtiene la MAC del dispositivo y la almacena en preferences para
	 * futuras peticiones se asegura que se modificara solo una vez la MAC.
	 * 
	 * @param context
	 * @return macAddress
	 */
	public static String getMACAddress(Context context) {
		if (buildConfigDebug) Log.d(TAG, "== getMACAddress() ==");

		/* obtenemos de las preferencias */
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

			// An empty string marks "not cached yet". Any non-empty stored value is returned
			// directly, without touching Wi-Fi.
			macAddress = prefs.getString("WIFI_KEY", "");

			Log.d(TAG, "MAC recuperada  WIFI_KEY ==> " + macAddress);
			/*
			 * If MAC address has not read from Preferences save and accept
			 * empty String
			 */
			if (null == macAddress || macAddress.equals("")) {

				Log.d(TAG, " ==  if ( macAddress==null || macAddress.equals(\"\")  ==");
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);

				// Wi-Fi is switched on before reading connection info, and back off once the MAC
				// is stored.
				boolean encendido = false;
				if(wifiManager.isWifiEnabled() == false)
				{
					Log.d(TAG, " WIFI apagado --> ");
					wifiManager.setWifiEnabled(true);
					encendido = true;
					Log.d(TAG, " WIFI encendido setWifiEnabled(true) --> ");
				}

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (buildConfigDebug) Log.d(TAG, "--> "
						+ wifiInfo.getMacAddress());
				macAddress = wifiInfo.getMacAddress();

				Log.d(TAG, " WIFI recuperado --> " + macAddress);
				// commit() writes synchronously, so a later call can already read the cached
				// value.
				prefs.edit().putString("WIFI_KEY", macAddress).commit();

				Log.d(TAG, " WIFI ==> prefs.getString(WIFI_KEY)  --> " + prefs.getString("WIFI_KEY", ""));

				if (encendido && wifiManager.isWifiEnabled() == true)
				{
					Log.d(TAG, "Se apagara el WIFI --> ");
					wifiManager.setWifiEnabled(false);
				}

				Log.d(TAG, "end ... ==> " + macAddress);
			}
		} catch (Exception e) {
			Toast.makeText(context, "E R R O R al obtener la mac address", Toast.LENGTH_LONG).show();
			macAddress= "";
		}
		return macAddress;
	}
}
