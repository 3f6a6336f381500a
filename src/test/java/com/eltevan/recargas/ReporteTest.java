/*
 * Checks the day's sales report. Two 20.00 top-ups, with Telcel and Movistar, must give 2
 * transactions for $40.00. With WiFi removed from Robolectric's network table, the report must
 * still load. A stopped service must show a message and leave the report empty.
 */
package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

public class ReporteTest extends PruebaBase {

	@Test
	public void muestraLasVentasDelDia() throws Exception {
		recarga("vendedor1", "clave1", 1);
		recarga("vendedor1", "clave1", 3);

		Reporte reporte = abre(Reporte.class, "vendedor1", "clave1");
		espera(() -> reporte.reporte.getText().length() > 0);

		assertEquals("Total de Transacciones: 2\npor un monto de $40.00", reporte.reporte.getText().toString());
	}

	@Test
	public void conUnaSolaRedConsultaLasVentas() throws Exception {
		Map<Integer, NetworkInfo> redes = ReflectionHelpers.getStaticField(
				ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
		// Removing TYPE_WIFI from the shadow's static map leaves one network type fewer. Because
		// the map is static, the screen opened next sees the change.
		redes.remove(ConnectivityManager.TYPE_WIFI);

		Reporte reporte = abre(Reporte.class, "vendedor1", "clave1");
		espera(() -> reporte.reporte.getText().length() > 0);
		// No sales were made in this test, so the service returns 0 transactions and 0.00.
		assertEquals("Total de Transacciones: 0\npor un monto de $0.00", reporte.reporte.getText().toString());
	}

	@Test
	public void sinServicioAvisaSinMostrarVentas() throws Exception {
		ws.detiene();
		Reporte reporte = abre(Reporte.class, "vendedor1", "clave1");
		espera(() -> !reporte.dialogo.isShowing());

		assertEquals("Ocurrio un problema en la comunicación con el servidor", mensaje());
		assertEquals("", reporte.reporte.getText().toString());
	}
}
