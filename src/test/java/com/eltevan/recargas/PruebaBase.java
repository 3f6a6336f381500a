package com.eltevan.recargas;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ws.ServicioRecargas;

/** Starts the stand-in web service at wsDir for each test, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

	ServicioRecargas ws;

	@Before
	public void iniciaServicio() throws Exception {
		// A fresh service per test means sellers, sales and deposits start from the seed each
		// time. It binds the host and port of wsDir, so a port already in use makes this throw.
		ws = ServicioRecargas.inicia(RuntimeEnvironment.getApplication().getString(R.string.wsDir));
	}

	@After
	public void detieneServicio() {
		ws.detiene();
	}

	/** Opens a screen as the app does, with the credentials in the extras usr and pas. */
	static <T extends Activity> T abre(Class<T> clase, String usr, String pas) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), clase);
		intent.putExtra("usr", usr).putExtra("pas", pas);
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Opens the screen that the intent names, as the app started it. */
	static Activity abre(Intent intent) throws Exception {
		// The named class must be an Activity, because asSubclass throws ClassCastException
		// otherwise.
		Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Types the credentials on the login screen and taps Ingresar. */
	static MainActivity ingresa(String usr, String pas) {
		MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
		login.usuario.setText(usr);
		login.password.setText(pas);
		toca(login.ingresar);
		return login;
	}

	/** Opens Recargas for a carrier as Carriers does, once its amounts and balance loaded. */
	static Recargas recargas(String usr, String pas, int car) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recargas.class);
		intent.putExtra("usr", usr).putExtra("pas", pas).putExtra("car", car);
		return recargas(intent);
	}

	/** Opens the Recargas that the intent names, once its amounts and balance loaded. */
	static Recargas recargas(Intent intent) throws Exception {
		Recargas r = (Recargas) abre(intent);
		// A non-null _monto and a $ in the balance mean that both background loads have answered.
		espera(() -> r._monto != null && r.saldo.getText().toString().contains("$"));
		return r;
	}

	/** Tops up 5512345678 with the first amount of the carrier, through Recargas. */
	static void recarga(String usr, String pas, int car) throws Exception {
		recarga(recargas(usr, pas, car));
	}

	/** Types 5512345678 and its confirmation, taps Aceptar and waits for the answer. */
	static void recarga(Recargas r) throws Exception {
		r.telefono.setText("5512345678");
		r.confirma.setText("5512345678");
		toca(r.aceptar);
		espera(() -> r.isFinishing());
	}

	/** Runs the main looper until the condition holds, while the background calls go on. */
	static void espera(BooleanSupplier condicion) throws InterruptedException {
		// Up to 500 rounds run before the test fails, giving 5 s of looper time and at least 5 s
		// of real sleep for the background threads.
		for (int i = 0; i < 500; i++) {
			// Runs what the background calls posted to the main thread and advances its clock for
			// delayed posts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condicion.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("La condición no se cumplió a tiempo");
	}

	/** Taps a button and lets its click animation end. */
	static void toca(View boton) {
		boton.performClick();
		// If the click animation lasts longer than 300 ms of looper time, its effect has not yet
		// run when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The text of the last MsgBox toast, or null when none was shown. */
	static String mensaje() {
		// Only the latest toast counts, so an earlier message is read again until a new one
		// appears. The toast must carry the view with txtMensaje.
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null
				: ((TextView) toast.getView().findViewById(R.id.txtMensaje)).getText().toString();
	}
}
