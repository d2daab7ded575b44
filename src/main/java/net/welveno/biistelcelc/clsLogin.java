package net.welveno.biistelcelc;

/** Sesion del usuario; la pantalla de alta solo la declara. */
public class clsLogin {
}
