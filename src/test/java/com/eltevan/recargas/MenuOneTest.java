/*
 * Exercises the main menu. The Reportar button follows each seller's PuedeReportar answer:
 * vendedor1 may report and vendedor2 may not. Each of four buttons starts its own screen carrying
 * usr and pas. Última recarga shows "No tiene recargas registradas" when there are no sales, the
 * service's last sale after one, and a communication error once the service stops.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

public class MenuOneTest extends PruebaBase {

	@Test
	public void reportarSoloParaQuienPuedeReportar() throws Exception {
		MenuOne puede = abre(MenuOne.class, "vendedor1", "clave1");
		MenuOne noPuede = abre(MenuOne.class, "vendedor2", "clave2");
		// The calls run one after another, so the first menu's are answered before these.
		espera(() -> noPuede.reportar.getVisibility() == View.GONE);
		// An extra idle runs any main-thread work still posted for the first menu before its
		// button is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, puede.reportar.getVisibility());
	}

	@Test
	public void cadaBotonAbreSuPantallaConLasCredenciales() {
		MenuOne menu = abre(MenuOne.class, "vendedor1", "clave1");
		View[] botones = { menu.recargas, menu.reportes, menu.reportar, menu.cambiapassword };
		Class<?>[] pantallas = { Carriers.class, Reporte.class, ReportaDeposito.class, CambiaPassword.class };

		// botones and pantallas are parallel arrays: button i must start screen i. Each tap's
		// intent is taken off the queue before the next tap.
		for (int i = 0; i < botones.length; i++) {
			toca(botones[i]);
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(pantallas[i].getName(), intent.getComponent().getClassName());
			assertEquals("vendedor1", intent.getStringExtra("usr"));
			assertEquals("clave1", intent.getStringExtra("pas"));
		}
	}

	@Test
	public void ultimaRecargaMuestraLaDelServicio() throws Exception {
		MenuOne sinRecargas = abre(MenuOne.class, "vendedor1", "clave1");
		toca(sinRecargas.ultima);
		espera(() -> "No tiene recargas registradas".equals(mensaje()));

		// Tops up carrier 1, Telcel, with its first amount of 20, so the last sale becomes
		// 5512345678, Telcel, 20.00.
		recarga("vendedor1", "clave1", 1);
		MenuOne menu = abre(MenuOne.class, "vendedor1", "clave1");
		toca(menu.ultima);
		espera(() -> mensaje().startsWith("5512345678"));

		// The date after "del " changes every run, so only the prefix is compared. The first
		// argument is the failure text.
		assertTrue(mensaje(), mensaje().startsWith("5512345678\nTelcel\n20.00\nÚltima recarga del "));

		ws.detiene();
		toca(menu.ultima);
		// The same menu now calls the stopped service, so the wait ends when the dialog closes on
		// the error path.
		espera(() -> !menu.dialogo.isShowing());
		assertEquals("Ocurrio un problema en la comunicación con el servidor", mensaje());
	}
}
