/*
 * Drives the form of AltaCallbackActivity against a CallbackAltaService running on this machine,
 * and checks both the dialog the screen ends with and the requests the service recorded. setUp
 * starts the service on a free port and points clsServicios at it through a system property before
 * building the activity; tearDown stops the service and clears the property, so the default
 * endpoint applies again.
 */
package net.welveno.biistelcelc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.widget.EditText;

import callbackservice.CallbackAltaService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AltaCallbackActivityTest {

    private CallbackAltaService service;
    private AltaCallbackActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        service = new CallbackAltaService(0);
        System.setProperty("clsServicios.urlPrueba", "http://localhost:" + service.getPort() + "/ServicioCallback.asmx");
        activity = Robolectric.buildActivity(AltaCallbackActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("clsServicios.urlPrueba");
    }

    /** Types the three values, taps Llamar and answers the title and message of the dialog that follows. */
    static String[] llamar(AltaCallbackActivity activity, String negocio, String telefono, String observacion)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edtNegocio)).setText(negocio);
        ((EditText) activity.findViewById(R.id.edtTelefono)).setText(telefono);
        ((EditText) activity.findViewById(R.id.edtObservacion)).setText(observacion);
        activity.findViewById(R.id.btnLlamar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The send shows a ProgressDialog and its answer arrives later, so this waits up to 600
        // rounds of 50 ms, 30 seconds in all, and runs the main looper each round so that posted
        // work can replace the progress dialog.
        for (int i = 0; i < 600 && dialog instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // String.valueOf turns a missing title or message into the text null instead of throwing.
        return new String[] {String.valueOf(shadowOf(dialog).getTitle()), String.valueOf(shadowOf(dialog).getMessage())};
    }

    @Test
    public void sendsTheThreeValuesAndShowsTheSignUp() throws Exception {
        String[] dialog = llamar(activity, "Tacos Juan", "5512345678", "Llamar en la tarde");

        assertEquals("ENVIO CORRECTO PARA REALIZAR ALTA", dialog[0]);
        Map<String, String> request = service.requests.get(0);
        // The header value carries its own double quotes around the namespace and method name from
        // clsServicios.
        assertEquals("\"http://tempuri.org/AltaCallback\"", request.get("SOAPAction"));
        assertEquals("Tacos Juan", request.get("negocio"));
        assertEquals("5512345678", request.get("telefono"));
        assertEquals("Llamar en la tarde", request.get("observacion"));
    }

    @Test
    public void showsTheServiceAnswerAsError() throws Exception {
        // Spaces pass the screen's check; the service finds no text in them.
        assertEquals("ERROR Falta observacion", String.join(" ", llamar(activity, "Tacos Juan", "5512345678", "  ")));
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        assertEquals("Por Favor Coloque todos los campos", llamar(activity, "Tacos Juan", "", "Tarde")[1]);
        // An empty field stops the screen before any request reaches the service.
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void onlyAConnectedNetworkSends() throws Exception {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Marks mobile and Wi-Fi as disconnected, so the screen is expected to refuse to send.
            networks.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, State.DISCONNECTED));
        }

        assertEquals("No esta Activado su Plan de Datos o su WIFI.", llamar(activity, "Tacos Juan", "5512345678", "Tarde")[1]);
        assertTrue(service.requests.isEmpty());

        int ethernet = ConnectivityManager.TYPE_ETHERNET;
        // The test expects the screen to send over a connected Ethernet network too, not only over
        // mobile or Wi-Fi.
        networks.setNetworkInfo(ethernet, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ethernet, 0, true, State.CONNECTED));
        assertEquals("ENVIO CORRECTO PARA REALIZAR ALTA", llamar(activity, "Tacos Juan", "5512345678", "Tarde")[0]);
    }

    @Test
    public void serviceDownShowsProblem() throws Exception {
        // With the server stopped the connection fails, and the screen is expected to show its
        // generic problem dialog.
        service.stop();

        assertEquals("ERROR Problemas con la Informacion", String.join(" ", llamar(activity, "Tacos Juan", "5512345678", "Tarde")));
    }

    @Test
    public void cancelarClosesTheScreen() {
        activity.findViewById(R.id.btnCancelar).performClick();

        assertTrue(activity.isFinishing());
    }
}
