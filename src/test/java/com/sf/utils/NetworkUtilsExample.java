/*
 * Prints two getMACAddress results; NetworkUtilsTest expects the second to repeat the value the
 * first stored, even if the Wi-Fi MAC changed in between.
 */
package com.sf.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example, outside the default test run: asks for the MAC twice (see README). */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsExample {

    @Test
    public void askTwice() {
        System.out.println("First call: " + NetworkUtils.getMACAddress(RuntimeEnvironment.getApplication()));
        System.out.println("Second call: " + NetworkUtils.getMACAddress(RuntimeEnvironment.getApplication()));
    }
}
