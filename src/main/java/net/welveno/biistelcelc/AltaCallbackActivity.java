/*
 * Collects a business name, phone number and observation, and sends them as a callback sign-up
 * request to a SOAP service. The call button checks that all three fields have text and that some
 * network is connected. It then copies the texts into fields and starts an AsyncTask. The task
 * locks the screen orientation and shows a progress dialog. It calls enviarAltaCallback() on a
 * worker thread and reports the service's reply in a dialog whose button unlocks the orientation
 * and closes the activity. The copied texts, the reused dialog builders and pDialog are shared
 * between the click handler, the task and the SOAP method.
 */
package net.welveno.biistelcelc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AltaCallbackActivity extends Activity{

	private static final String TAG = AltaCallbackActivity.class.getSimpleName();

	ImageButton btnLlamar, btnCancelar;
	Button btnAceptarPIN, btnCancelarPIN;
	TextView linkOlvido, linkRegistrar;
	EditText edtPIN;
	ProgressDialog barra;
	AlertDialog.Builder dialogo;
	AlertDialog.Builder dialogo2;
	TelephonyManager telephonyManager, tm;
	WifiManager wifiManager;
	ConnectivityManager conMan;
	SharedPreferences preftelcel;
	SharedPreferences.Editor editortelcel;
	String operatorName;
	SoapSerializationEnvelope envelope;
	HttpTransportSE androidHttpTransport;
	EditText eNegocio,eTelefono, eObservacion;
	String sNegocio, sTelefono, sObservacion;
	
	/**
	 * Hold the outcome of the latest checks made by the call button's handler; each click
	 * overwrites them.
	 */
	Boolean validarCampos = false;
	Boolean validarCliente = false;
	Boolean validarInternet = false;
	private LayoutInflater layoutInflater;
	private PopupWindow popupWindow;
	private Window myWindow;
	private View myView, popupView;
	String imei = "";
	String numerotelefono = "";
	String simserial = "";
	String serial = "";
	String usuarioencriptado, passwordencriptado, serialencriptado;
	String errorCelular;
	clsServicios servicio;
	clsLogin login;
	ProgressDialog pDialog;
	/**
	 * Each valid click creates a new task, since an AsyncTask instance can be executed only once.
	 */
	AltaCallbackTask tarea;
	SoapObject solicitud;
	SoapPrimitive resultado;
	ProgressDialog pd = null;
	int pin = 0;
	int valorpin = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altacallback);
		
		// Above Gingerbread, the thread policy is replaced by one permitting every operation, so
		// StrictMode flags nothing on the main thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myView = new View(getApplicationContext());

		btnLlamar = findViewById(R.id.btnLlamar);
		btnCancelar = findViewById(R.id.btnCancelar);

		eNegocio = findViewById(R.id.edtNegocio);
		eTelefono = findViewById(R.id.edtTelefono);
		eObservacion = findViewById(R.id.edtObservacion);
		
		preftelcel = getSharedPreferences("Configuracion", MODE_PRIVATE);
		editortelcel = preftelcel.edit();
		conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		dialogo = new AlertDialog.Builder(this);
		dialogo2 = new AlertDialog.Builder(this);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		pDialog = new ProgressDialog(this);
		//configuramos
		pDialog.setMessage("Enviando Informacion ...");
		pDialog.setTitle("Espere un Momento ...");
		// Not cancelable, so the back key does not close the progress dialog while the request
		// runs; onPostExecute dismisses it.
		pDialog.setCancelable(false);
		
		btnCancelar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		btnLlamar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The fields are checked before connectivity. The three texts are copied only
				// after both checks pass, and enviarAltaCallback() later reads these copies from the
				// background thread.
				validarCampos = validarCamposVacios();
				if (validarCampos == true)
				{
					validarInternet = validarInternetCel();
					if (validarInternet == true)
					{
						sNegocio = eNegocio.getText().toString();
						sTelefono = eTelefono.getText().toString();
						sObservacion = eObservacion.getText().toString();
						
						tarea = new AltaCallbackTask();
						tarea.execute();
					}
					else
					{
						// The same builder is reused for both error cases, so each show() builds a
						// new dialog from the title and message set just before it.
						dialogo2.setTitle("Error");
						dialogo2.setMessage("No esta Activado su Plan de Datos o su WIFI.");
						dialogo2.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogo2, int id)
							{
								dialogo2.cancel();
							}
						});
						dialogo2.show();
					}
				}
				else
				{
					dialogo2.setTitle("Error");
					dialogo2.setMessage("Por Favor Coloque todos los campos");
					dialogo2.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogo2, int id)
						{
							dialogo2.cancel();
						}
					});
					dialogo2.show();
				}
			}
			// Returns "ERROR" if any telephony call throws, otherwise "VALIDO". As side effects it
			// fills imei, numerotelefono, simserial and serial. serial takes the Wi-Fi MAC address
			// when getDeviceId() returns null.
			private String validacionDatosCelular()
			{
				String s;
				s = "ERROR";
				try
				{
					imei = tm.getDeviceId();
					numerotelefono = tm.getLine1Number();
					simserial = tm.getSimSerialNumber();
					serial = imei;
					if (serial == null)
					{
						WifiInfo wInfo = wifiManager.getConnectionInfo();
						serial = wInfo.getMacAddress();
					}

					s = "VALIDO";
				} catch (Exception e)
				{
				}

				return s;
			}
			// Returns false when the array is empty or no entry is CONNECTED.
			private Boolean validarInternetCel()
			{
				boolean bConectado = false;
				NetworkInfo[] redes = conMan.getAllNetworkInfo();

				// revisa todas las redes (datos, WIFI y demas)
				for (int i = 0; i < redes.length; i++)
				{
					if (redes[i].getState() == NetworkInfo.State.CONNECTED)
					{
						bConectado = true;
					}
				}
				return bConectado;
			}
			private Boolean validarCamposVacios()
			{
				// True only when all three texts are non-empty. Whitespace counts as content, so a
				// field holding " " passes.
				return !eNegocio.getText().toString().equals("") && !eTelefono.getText().toString().equals("") && !eObservacion.getText().toString().equals("") ? true : false;
			}
		});
	}

	private void hideKeyboard()
	{
		Log.d(TAG, "== hideKeyboard() ==");
		myWindow = getWindow();
	}

	/**
	 * Runs on the task's worker thread and reads sNegocio, sTelefono and sObservacion as copied by
	 * the click handler. It builds a SOAP 1.1 request named by clsServicios and posts it to
	 * getURLPRUEBA() with the callback action. It returns the text of the primitive response. Any
	 * exception, including a ClassCastException when the response is not a SoapPrimitive, yields
	 * "Problemas con la Informacion" instead.
	 */
	public String enviarAltaCallback()
	{
		// envia al servicio la solicitud de alta por callback
		String sResultados;

		servicio = new clsServicios();

		solicitud = new SoapObject(servicio.getNAMESPACE(), servicio.getMETHODNAMECALLBACKALTA());

		solicitud.addProperty("negocio", sNegocio);
		solicitud.addProperty("telefono", sTelefono);
		solicitud.addProperty("observacion", sObservacion);

		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 serialize the request in the form .NET web services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(solicitud);

		androidHttpTransport = new HttpTransportSE(servicio.getURLPRUEBA());

		try
		{
			androidHttpTransport.call(servicio.getSOAPACTIONCALLBACKALTA(), envelope);
			resultado = (SoapPrimitive) envelope.getResponse();
			sResultados = resultado.toString();
		} catch (Exception e)
		{
			e.printStackTrace();
			sResultados = "Problemas con la Informacion";
		}
		return sResultados;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	/**
	 * Pins the activity to its current physical orientation by pairing the configuration
	 * orientation with the display rotation. For example, landscape at ROTATION_270 gives
	 * REVERSE_LANDSCAPE, and portrait at ROTATION_180 gives REVERSE_PORTRAIT. For any other
	 * configuration value, orientation stays 0, the value of SCREEN_ORIENTATION_LANDSCAPE.
	 */
	public static void lockOrientation(Activity activity) {
		Display display = ((WindowManager)
				activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		int tempOrientation = activity.getResources().getConfiguration().orientation;
		int orientation = 0;
		switch(tempOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if(rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90)
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if(rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_270)
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
		}
		activity.setRequestedOrientation(orientation);
	}

	private void unlockScreenOrientation() {
		// Hands orientation back to the sensor, undoing lockOrientation().
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private class AltaCallbackTask extends AsyncTask<Void, Integer, String>
	{

		@Override
		protected String doInBackground(Void... arg0) {
			// Publishes progress 10, 20, … 50000 in 5000 steps before the SOAP call. Cancelling
			// ends the loop, but enviarAltaCallback() still runs. AsyncTask then calls onCancelled()
			// instead of onPostExecute().
			for(int i=1; i<=5000; i++)
			{
				publishProgress(i * 10);
				if (this.isCancelled()) break;
			}
			return enviarAltaCallback();
		}

		@Override
		protected void onProgressUpdate(Integer... valores) {
			// Receives i * 10 from doInBackground, so values run from 10 up to 50000.
			int progreso = valores[0].intValue();
			pDialog.setProgress(progreso);
		}

		@Override
		protected void onPreExecute() {

			// A locked orientation keeps a rotation from recreating the activity while the task
			// still refers to its dialogs. It is released only from the result dialog's button.
			lockOrientation(AltaCallbackActivity.this);

			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) also interrupts the worker thread. AsyncTask then calls
					// onCancelled() on the UI thread instead of onPostExecute().
					AltaCallbackTask.this.cancel(true);
				}});

			pDialog.setProgress(0);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();

			Log.d(TAG, result);
			// Success means the service returned exactly "OK". Any other text, including the
			// fallback from enviarAltaCallback(), is shown as the error message. Both branches
			// unlock orientation and finish the activity when their button is pressed.
			if (result.equals("OK") ) {
				dialogo.setTitle("ENVIO CORRECTO PARA REALIZAR ALTA");
				dialogo.setMessage("En un momento uno de nuestros operadores se comunicara con usted para realizar su alta.");
				dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo, int id) {
						unlockScreenOrientation();
						finish();
						dialogo.cancel();
					}
				});
				dialogo.show();
			}
			else {
				dialogo.setTitle("ERROR");
				dialogo.setMessage( result );
				dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo, int id) {
						unlockScreenOrientation();
						finish();
						dialogo.cancel();
					}
				});
				dialogo.show();
			}
		}

		@Override
		protected void onCancelled() {
			// Only shows a short toast.
			Toast.makeText(AltaCallbackActivity.this, "Tarea cancelada!", Toast.LENGTH_SHORT).show();
		}
	}
}
