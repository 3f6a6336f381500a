/*
 * Tests deposit reporting against the in-memory service. abreConCuentas waits until an account id
 * has been chosen, which means the two seeded bank accounts have loaded. A full report is checked
 * field by field in ws.depositos, and the form must then be cleared. A missing reference or a
 * non-positive amount must stop before the service. A stopped service must keep the typed data and
 * report a communication problem, including when the accounts themselves fail to load.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ws.ServicioRecargas;

public class ReportaDepositoTest extends PruebaBase {

	private ReportaDeposito abreConCuentas() throws Exception {
		ReportaDeposito r = abre(ReportaDeposito.class, "vendedor1", "clave1");
		// idCuenta stays at zero or below until the account list arrives and one is selected; the
		// seeded ids start at 1.
		espera(() -> r.idCuenta > 0);
		return r;
	}

	@Test
	public void reportaElDepositoYLimpiaLosCampos() throws Exception {
		ReportaDeposito r = abreConCuentas();
		assertEquals(2, r.spin.getAdapter().getCount());
		assertEquals("Banco del Norte 0123-456789", r.spin.getAdapter().getItem(0).toString());

		r.referencia.setText("REF123");
		r.monto.setText("250.50");
		r.observaciones.setText("ventanilla");
		toca(r.reportar);
		espera(() -> r.referencia.getText().length() == 0);

		assertEquals(1, ws.depositos.size());
		ServicioRecargas.Deposito d = ws.depositos.get(0);
		assertEquals(1, d.cuenta);
		assertEquals("REF123", d.referencia);
		assertEquals(new BigDecimal("250.50"), d.monto);
		// The service stores the date text exactly as sent, so the expected value is built here
		// with the same dd/MM/yyyy format for today.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), d.fecha);
		// The folio is D1 because the service numbers a deposit by the list size after adding it,
		// and this is the first.
		assertEquals("Depósito registrado con folio D1, pendiente de revisión", mensaje());
		assertEquals("", r.monto.getText().toString());
		assertEquals("", r.observaciones.getText().toString());
	}

	@Test
	public void datosIncompletosNoSeEnvian() throws Exception {
		ReportaDeposito r = abreConCuentas();

		r.monto.setText("100");
		toca(r.reportar);
		assertEquals("Debe capturar su referencia para continuar", mensaje());

		r.referencia.setText("REF123");
		r.monto.setText("0");
		toca(r.reportar);
		assertEquals("El monto debe ser mayor a cero.", mensaje());

		// A lone dot is not a number and must be refused with the same message as zero.
		r.monto.setText(".");
		toca(r.reportar);
		assertEquals("El monto debe ser mayor a cero.", mensaje());

		assertFalse(r.prog.isShowing());
		assertTrue(ws.depositos.isEmpty());
	}

	@Test
	public void sinServicioAvisaYConservaLosDatos() throws Exception {
		ReportaDeposito r = abreConCuentas();
		ws.detiene();
		r.referencia.setText("REF123");
		r.monto.setText("250.50");
		toca(r.reportar);
		espera(() -> !r.prog.isShowing());

		assertEquals("Ocurrio un problema en la comunicación con el servidor", mensaje());
		assertEquals("REF123", r.referencia.getText().toString());
		assertEquals("250.50", r.monto.getText().toString());

		// Clears earlier toasts so mensaje() cannot return the previous one; the new screen then
		// loads its accounts from the stopped service.
		ShadowToast.reset();
		ReportaDeposito sinCuentas = abre(ReportaDeposito.class, "vendedor1", "clave1");
		espera(() -> !sinCuentas.prog.isShowing());
		assertEquals("Ocurrio un problema en la comunicación con el servidor", mensaje());
	}
}
