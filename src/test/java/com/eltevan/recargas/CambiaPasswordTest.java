/*
 * Drives the password-change screen through cambia, which opens it as vendedor1/clave1, fills the
 * three fields and taps Cambiar. The tests check the outcome against the in-memory service that
 * PruebaBase starts. A successful change leads back to login, where the new password works. A
 * wrong old password or mismatched new ones never reach the service. A stopped service leaves
 * everything unchanged.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class CambiaPasswordTest extends PruebaBase {

	private CambiaPassword cambia(String anterior, String nueva, String confirma) {
		CambiaPassword c = abre(CambiaPassword.class, "vendedor1", "clave1");
		c.PassworAnterior.setText(anterior);
		c.PassworNuevo.setText(nueva);
		c.PasswordConfirma.setText(confirma);
		toca(c.Cambiar);
		return c;
	}

	@Test
	public void cambiaLaContrasenaYVuelveAlIngreso() throws Exception {
		CambiaPassword c = cambia("clave1", "nueva1", "nueva1");
		espera(() -> "Contraseña actualizada".equals(mensaje()));

		assertFalse(c.prog.isShowing());
		assertTrue(c.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The service now holds nueva1 for vendedor1, so a fresh login with it must reach MenuOne.
		MainActivity login = ingresa("vendedor1", "nueva1");
		espera(() -> login.isFinishing());
		assertEquals(MenuOne.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contrasenasIncorrectasNoSeEnvian() {
		CambiaPassword anterior = cambia("otra", "nueva1", "nueva1");
		assertEquals("La Contraseña anterior no es correcta", mensaje());
		assertFalse(anterior.prog.isShowing());

		CambiaPassword distintas = cambia("clave1", "nueva1", "nueva2");
		assertEquals("Las Contraseñas no coinciden !", mensaje());
		assertFalse(distintas.prog.isShowing());

		// The stored password is still the seeded clave1, which shows that neither rejected
		// attempt reached the service's CambiaPassword operation.
		assertEquals("clave1", ws.vendedor("vendedor1").password);
	}

	@Test
	public void sinServicioSeQuedaConLaContrasenaAnterior() throws Exception {
		ws.detiene();
		CambiaPassword c = cambia("clave1", "nueva1", "nueva1");
		espera(() -> !c.prog.isShowing());

		assertEquals("Ocurrio un problema en la comunicación con el servidor", mensaje());
		assertFalse(c.isFinishing());
		assertNull(shadowOf(c).getNextStartedActivity());
		// The screen's own Password field, filled from the pas extra, must keep the old value when
		// the call fails.
		assertEquals("clave1", c.Password);
	}
}
