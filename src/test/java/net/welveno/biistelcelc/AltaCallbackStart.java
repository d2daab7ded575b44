/*
 * Fills the form from system properties, each empty when not given, and with an empty field the
 * screen asks for all fields. Unless -DclsServicios.urlPrueba is given, clsServicios sends to its
 * default endpoint on local port 8089, where CallbackAltaService can be started.
 */
package net.welveno.biistelcelc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the screen, outside the default test run: opens AltaCallbackActivity, types -Dnegocio,
 * -Dtelefono and -Dobservacion, taps Llamar and prints the dialog that follows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AltaCallbackStart {

    @Test
    public void start() throws Exception {
        AltaCallbackActivity activity = Robolectric.buildActivity(AltaCallbackActivity.class).setup().get();
        String[] dialog = AltaCallbackActivityTest.llamar(activity, System.getProperty("negocio", ""),
                System.getProperty("telefono", ""), System.getProperty("observacion", ""));
        System.out.println("Dialog: " + dialog[0] + " / " + dialog[1]);
    }
}
