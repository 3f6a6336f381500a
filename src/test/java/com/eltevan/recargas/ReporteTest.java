package com.eltevan.recargas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReporteTest extends PruebaBase {

	@Test
	public void muestraLasVentasDelDia() throws Exception {
		recarga("vendedor1", "clave1", 1);
		recarga("vendedor1", "clave1", 3);

		Reporte reporte = abre(Reporte.class, "vendedor1", "clave1");
		espera(() -> reporte.reporte.getText().length() > 0);

		assertEquals("Total de Transacciones: 2\npor un monto de $40.00", reporte.reporte.getText().toString());
	}
}
