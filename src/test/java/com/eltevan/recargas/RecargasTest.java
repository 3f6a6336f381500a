/*
 * Follows a recharge through Carriers, Recargas and Ticket against the in-memory service, and
 * checks both the screens and the service's records. The full-path test picks Telcel, tops up
 * 5512345678 with the first amount and returns to the menu with the credentials. The other tests
 * cover mismatched phone numbers, a balance smaller than the amount, bad credentials on Carriers,
 * and a carrier the seller does not sell.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ws.ServicioRecargas;

public class RecargasTest extends PruebaBase {

	@Test
	public void recargaDesdeLaCompaniaHastaElTicket() throws Exception {
		Carriers carriers = abre(Carriers.class, "vendedor1", "clave1");
		// vendedor1 is seeded with Telcel, Movistar, Iusacell and Virgin Mobile, so those four
		// buttons show and the other four stay gone.
		espera(() -> carriers.telcel.getVisibility() == View.VISIBLE);
		for (View vende : new View[] { carriers.movistar, carriers.iusacell, carriers.virgin }) {
			assertEquals(View.VISIBLE, vende.getVisibility());
		}
		for (View noVende : new View[] { carriers.nextel, carriers.unefon, carriers.maztiempo, carriers.cierto }) {
			assertEquals(View.GONE, noVende.getVisibility());
		}

		toca(carriers.telcel);
		Intent alaRecarga = shadowOf(carriers).getNextStartedActivity();
		// Telcel is id 1 in the service's CARRIERS table.
		assertEquals(1, alaRecarga.getIntExtra("car", 0));
		Recargas r = recargas(alaRecarga);
		// Telcel is seeded with six amounts, 20 to 500; the first is described as $20.00.
		assertEquals(6, r.spin.getAdapter().getCount());
		assertEquals("$20.00", r.spin.getAdapter().getItem(0).toString());
		assertEquals("Saldo disponible $500.00", r.saldo.getText().toString());

		recarga(r);

		ServicioRecargas.Vendedor vendedor = ws.vendedor("vendedor1");
		ServicioRecargas.Venta venta = vendedor.ventas.get(0);
		// 500.00 minus the 20.00 sale leaves 480.00. BigDecimal.equals also compares scale, so
		// 480.00 and 480 would not match.
		assertEquals(new BigDecimal("480.00"), vendedor.saldo);
		Ticket ticket = (Ticket) abre(shadowOf(r).getNextStartedActivity());
		String texto = ticket.ticket.getText().toString();
		// The service builds the ticket as Folio, date, Teléfono and carrier-with-amount lines;
		// the date is left out of the check.
		assertTrue(texto, texto.contains("Folio " + venta.folio) && texto.contains("5512345678")
				&& texto.contains("Telcel $20.00"));
		assertEquals("Folio: " + venta.folio, ticket.folio.getText().toString());

		toca(ticket.home);
		Intent menu = shadowOf(ticket).getNextStartedActivity();
		assertEquals(MenuOne.class.getName(), menu.getComponent().getClassName());
		assertEquals("vendedor1", menu.getStringExtra("usr"));
	}

	@Test
	public void telefonosDistintosNoRecargan() throws Exception {
		Recargas r = recargas("vendedor1", "clave1", 1);
		r.telefono.setText("5512345678");
		r.confirma.setText("5512345679");
		toca(r.aceptar);

		assertEquals("Los telefonos no coinciden.", mensaje());
		assertFalse(r.dialogo.isShowing());
		assertTrue(ws.vendedor("vendedor1").ventas.isEmpty());
	}

	@Test
	public void saldoInsuficienteMuestraElMensajeDelServicio() throws Exception {
		Recargas r = recargas("vendedor2", "clave2", 1);
		// Index 5 is the 500 amount. vendedor2 holds only 100.00, so the service answers "Saldo
		// insuficiente" and leaves the balance unchanged.
		r.spin.setSelection(5);
		espera(() -> "500".equals(r._monto));
		r.telefono.setText("5512345678");
		r.confirma.setText("5512345678");
		toca(r.aceptar);
		espera(() -> "Saldo insuficiente".equals(mensaje()));

		assertFalse(r.isFinishing());
		assertEquals(new BigDecimal("100.00"), ws.vendedor("vendedor2").saldo);
	}

	@Test
	public void credencialesInvalidasCierranCarriers() throws Exception {
		// With a wrong password for vendedor2 the service answers code 020, and the test expects
		// Carriers to finish without showing Telcel.
		Carriers carriers = abre(Carriers.class, "vendedor2", "otra");
		espera(() -> carriers.isFinishing());
		assertEquals(View.GONE, carriers.telcel.getVisibility());
	}

	@Test
	public void montosNoDisponiblesCierranSinFallar() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recargas.class);
		// Carrier 3 is Movistar, which vendedor2 does not sell, so GetMontos answers code 010. The
		// test expects an empty adapter and a finishing activity rather than a crash.
		intent.putExtra("usr", "vendedor2").putExtra("pas", "clave2").putExtra("car", 3);
		Recargas r = (Recargas) abre(intent);
		espera(() -> r.spin.getAdapter() != null);

		assertTrue(r.isFinishing());
		assertEquals(0, r.spin.getAdapter().getCount());
	}
}
