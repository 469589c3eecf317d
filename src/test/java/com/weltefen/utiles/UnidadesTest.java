/*
 * Calls convertir of each nested type of Unidades with a metric value and a target unit, in plain
 * JUnit without Android.
 */
package com.weltefen.utiles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The unit conversions the forecast rows, charts and share text show. */
public class UnidadesTest {

	@Test
	public void temperaturaTruncaHaciaCero() {
		// The int result drops the fraction: 21.7 gives 21, and 21.7 × 1.8 + 32 = 71.06 gives 71
		// on the next line.
		assertEquals(21, Unidades.Temperatura.convertir(21.7, Unidades.Temperatura.CELSIUS));
		assertEquals(71, Unidades.Temperatura.convertir(21.7, Unidades.Temperatura.FAHRENHEIT));
		assertEquals(14, Unidades.Temperatura.convertir(-10, Unidades.Temperatura.FAHRENHEIT));
		assertEquals(8, Unidades.Temperatura.convertir(10, Unidades.Temperatura.REAMUR));
		// 0 °C is 273.15 K, returned as 273.
		assertEquals(273, Unidades.Temperatura.convertir(0, Unidades.Temperatura.KELVIN));
	}

	@Test
	public void vientoLluviaCotaYPresion() {
		assertEquals(10, Unidades.Velocidad.convertir(36, Unidades.Velocidad.METROSSEGUNDO), 1e-9);
		assertEquals(22.37, Unidades.Velocidad.convertir(36, Unidades.Velocidad.MILLASHORA), 0.01);
		assertEquals(19.44, Unidades.Velocidad.convertir(36, Unidades.Velocidad.NUDOS), 0.01);
		// 6.26 mm comes back as 6.3, one decimal kept.
		assertEquals(6.3, Unidades.Precipitacion.convertir(6.26, Unidades.Precipitacion.MILIMETRO), 1e-9);
		assertEquals(1.0, Unidades.Precipitacion.convertir(25.4, Unidades.Precipitacion.PULGADAS), 1e-9);
		assertEquals(1640, (int) Unidades.Longitud.convertir(500, Unidades.Longitud.PIES));
		// 1500 m is 0.932 miles, expected as 0.9.
		assertEquals(0.9, Unidades.Longitud.convertir(1500, Unidades.Longitud.MILLAS), 1e-9);
		assertEquals(1640, (int) Unidades.Longitud.convertir(1500, Unidades.Longitud.YARDAS));
		assertEquals(1015, Unidades.Presion.convertir(1015, Unidades.Presion.MILIBARES));
		// 1015 mbar is about 761.3 mmHg, returned as int 761.
		assertEquals(761, Unidades.Presion.convertir(1015, Unidades.Presion.MILIMETROSMERCURIO));
	}
}
