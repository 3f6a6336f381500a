package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends PruebaBase {

	@Test
	public void camposVaciosPidenUsuarioYContrasena() {
		MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();

		toca(login.ingresar);

		assertEquals("Los campos usuario y contraseña son necesarios.", mensaje());
		assertFalse(login.dialogo.isShowing());
	}
}
