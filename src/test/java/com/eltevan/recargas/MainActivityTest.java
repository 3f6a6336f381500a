/*
 * Checks the login screen against the in-memory service. Empty fields are refused with no dialog
 * left open. vendedor1/clave1 opens MenuOne carrying the password, and MenuOne shows the seeded
 * balance. A wrong password stays on the screen, and a stopped service gives a
 * communication-problem message.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends PruebaBase {

	@Test
	public void camposVaciosPidenUsuarioYContrasena() {
		MainActivity login = ingresa("", "");

		assertEquals("Los campos usuario y contraseña son necesarios.", mensaje());
		// Empty fields must be turned away before any call, so no dialog may be left showing.
		assertFalse(login.dialogo.isShowing());
	}

	@Test
	public void credencialesValidasAbrenElMenuConElSaldo() throws Exception {
		MainActivity login = ingresa("vendedor1", "clave1");
		espera(() -> login.isFinishing());

		Intent menu = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuOne.class.getName(), menu.getComponent().getClassName());
		assertEquals("clave1", menu.getStringExtra("pas"));
		MenuOne m = (MenuOne) abre(menu);
		espera(() -> m.saldo.getText().toString().contains("$"));
		// 500.00 is vendedor1's seeded saldo in the service; the screen adds the label and the
		// dollar sign.
		assertEquals("Saldo disponible $500.00", m.saldo.getText().toString());
	}

	@Test
	public void contrasenaIncorrectaSeQuedaEnElIngreso() throws Exception {
		MainActivity login = ingresa("vendedor1", "otra");
		espera(() -> mensaje() != null);

		// The double space is part of the expected text, so the assertion fails if the message is
		// ever normalised.
		assertEquals("Usuario o contraseña incorrectos, vuelva  a intentarlo", mensaje());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void sinServicioAvisaDelProblemaDeComunicacion() throws Exception {
		ws.detiene();
		MainActivity login = ingresa("vendedor1", "clave1");
		espera(() -> mensaje() != null);

		assertTrue(mensaje().startsWith("Ocurrio un problema en la comunicación"));
		assertFalse(login.isFinishing());
	}
}
