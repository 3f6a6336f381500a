package com.eltevan.recargas;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here (not one of the tests): with the stand-in web service running, launches
 * the app's launcher activity under Robolectric, its host. mvn -B -q test -Dtest=Arranque
 */
public class Arranque extends PruebaBase {

	@Test
	public void inicia() throws Exception {
		// This resolves the activity that the manifest marks as launcher, and the assertion below
		// pins it to MainActivity.
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.eltevan.recargas");
		Activity app = abre(lanzador);
		assertTrue(app instanceof MainActivity);
		System.out.println(app.getTitle() + " iniciada (" + app.getLocalClassName()
				+ "), servicio web en " + app.getString(R.string.wsDir));
	}
}
