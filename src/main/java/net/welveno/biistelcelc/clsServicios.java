/*
 * Supplies the fixed names of the callback sign-up SOAP call and the endpoint it is sent to.
 */
package net.welveno.biistelcelc;

/**
 * Datos del servicio SOAP de alta por callback. La URL de prueba se toma de la propiedad
 * "clsServicios.urlPrueba"; sin ella apunta al servicio de este equipo.
 */
public class clsServicios {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHODNAMECALLBACKALTA = "AltaCallback";

	public String getNAMESPACE() {
		return NAMESPACE;
	}

	public String getMETHODNAMECALLBACKALTA() {
		return METHODNAMECALLBACKALTA;
	}

	public String getSOAPACTIONCALLBACKALTA() {
		return NAMESPACE + METHODNAMECALLBACKALTA;
	}

	/**
	 * The property is read on every call, so a test can point the endpoint at its own server after
	 * this class is loaded.
	 */
	public String getURLPRUEBA() {
		return System.getProperty("clsServicios.urlPrueba", "http://localhost:8089/ServicioCallback.asmx");
	}
}
