/*
 * Checks NetworkUtils.getMACAddress through Robolectric's Wi-Fi shadows: the first call reads the
 * MAC from the Wi-Fi connection info and stores it, later calls answer the stored value, and a
 * missing Wi-Fi service gives an empty answer with a toast.
 */
package com.sf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Replaces the connection info that the shadow WifiManager reports, so a later getMACAddress
     * sees this MAC.
     */
    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void firstCallReadsTheWifiMacAndLaterCallsTheStoredOne() {
        // Starts with Wi-Fi off to check that getMACAddress leaves it off afterwards.
        wifi.setWifiEnabled(false);
        setMac("aa:bb:cc:dd:ee:01");

        assertEquals("aa:bb:cc:dd:ee:01", NetworkUtils.getMACAddress(app));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("aa:bb:cc:dd:ee:01", PreferenceManager.getDefaultSharedPreferences(app).getString("WIFI_KEY", ""));

        // The MAC changes but the stored one is still expected, so the second call must not read
        // Wi-Fi again.
        setMac("aa:bb:cc:dd:ee:02");
        assertEquals("aa:bb:cc:dd:ee:01", NetworkUtils.getMACAddress(app));
    }

    @Test
    public void failureShowsToastAndAnswersEmpty() {
        Context noWifi = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the Wi-Fi service is hidden; every other service still comes from the
                // application.
                return WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };

        assertEquals("", NetworkUtils.getMACAddress(noWifi));
        assertEquals("E R R O R al obtener la mac address", ShadowToast.getTextOfLatestToast());
    }
}
