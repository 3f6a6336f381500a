/*
 * Runs a login screen. A button tap plays an animation, and when it ends the screen checks for a
 * network connection and non-empty fields. It then starts LoginAsync, which sends the user, the
 * password and two string resources as a SOAP 1.2 request on a background thread. It reads
 * SessionId, Codigo and Mensaje out of the response text and returns them in a three-slot array.
 * onPostExecute, back on the UI thread, chooses a branch from that array: either it opens MenuOne
 * with the credentials and closes this screen, or it shows a centered custom toast. The two text
 * fields and the progress dialog are shared by the activity and the inner task, and onCreate must
 * have run before any of them is used.
 */
package com.eltevan.recargas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends ActionBarActivity {

	/**
	 * The task reads these fields when the request starts and reads them again in onPostExecute,
	 * so their text must stay unchanged until the reply arrives.
	 */
	EditText usuario, password;
	Button ingresar;
	ProgressDialog dialogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		usuario = (EditText) findViewById(R.id.editText1);
		password = (EditText) findViewById(R.id.editText2);

		ingresar = (Button) findViewById(R.id.button1);

		// Because the dialog cannot be cancelled, it blocks the screen from onPreExecute until
		// onPostExecute dismisses it.
		dialogo = new ProgressDialog(this);
		dialogo.setMessage("Espere...");
		dialogo.setTitle("Validando datos");
		dialogo.setCancelable(false);

		ingresar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.animacion);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The login starts only when the animation finishes, so the tap has no
						// other effect until then.
						procesaEntrada();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				v.startAnimation(anim);

			}
		});
	}

	private void procesaEntrada() {
		String usr = "";
		String pas = "";
		try {
			// A value of false shows the conNeed message and sends no request, and any exception
			// in this method ends it without a message.
			boolean Conectado = verificaConexion(this);
			if (Conectado == true) {
				usr = usuario.getText().toString();
				pas = password.getText().toString();
				if (!usr.equals("") && !pas.equals("")) {
					// The order matters: doInBackground reads index 0 as Usuario, 1 as Password, 2
					// as Origen and 3 as Verificador.
					String d[] = { usr, pas, getString(R.string.Origen),
							getString(R.string.Verificador) };
					new LoginAsync().execute(d);

				} else {
					MsgBox(
							"Los campos usuario y contraseña son necesarios.",
							0, 0);
				}
			} else
				MsgBox(getString(R.string.conNeed), 0, 0);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the first two entries returned by getAllNetworkInfo are checked, and the result is true
	 * if either one is CONNECTED. With an empty array the loop never runs and the result is false.
	 */
	public boolean verificaConexion(Context ctx) {
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No sólo wifi, también GPRS
		NetworkInfo[] redes = connec.getAllNetworkInfo();
		// revisa las dos primeras redes que existan
		for (int i = 0; i < 2 && i < redes.length; i++) {
			// ¿Tenemos conexión? ponemos a true
			if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
				bConectado = true;
			}
		}
		return bConectado;
	}

	/**
	 * The message is shown centered, and x and y shift it from the center; every caller here
	 * passes 0, 0. An exception during inflation means no toast is shown.
	 */
	private void MsgBox(String Mensaje, int x, int y) {
		try {
			Toast toast1 = new Toast(getApplicationContext());
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast,
					(ViewGroup) findViewById(R.id.layoutToast)); // load toast
																	// design
			TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
			txtMsg.setText(Mensaje);
			toast1.setDuration(Toast.LENGTH_LONG);
			toast1.setView(layout);
			toast1.setGravity(Gravity.CENTER, x, y);
			toast1.show();
		} catch (Exception ex) {
		}
	}

	/**
	 * This is an inner class, so it can use the activity's dialogo, usuario and password fields
	 * and call its getString.
	 */
	public class LoginAsync extends AsyncTask<String, Void, String[]> {

		@Override
		public void onPreExecute() {
			try {
				// This runs on the UI thread before doInBackground starts.
				dialogo.show();
			} catch (Exception e) {
				Log.d("Error preEx WSlogin", e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		protected String[] doInBackground(String... datos) {
			SoapObject request = null;
			SoapSerializationEnvelope sobre = null;
			String res = "", SessionId = "mal", Codigo = "000", Mensaje = "mal";
			// There are three outcomes. On success the array holds {SessionId, Codigo, Mensaje}.
			// On a timeout it holds {"1", exception message, "-1"}, and on any other exception
			// {"2", exception message, "-2"}.
			String value[] = new String[3];
			int time = 0;
			String stack = "";
			try {
				String url = getString(R.string.wsDir);
				String namespace = getString(R.string.NAMESPACEWS);
				String metodo = getString(R.string.METODOWSLOGIN);
				String accionSoap = getString(R.string.ACTIONSOAPLOGIN);

				request = new SoapObject(namespace, metodo);

				// registramos en el envoltorio SOAP el nombre de los parametros
				// de la operacion de login y sus valores

				request.addProperty("Usuario", datos[0]);
				request.addProperty("Password", datos[1]);
				request.addProperty("Origen", datos[2]);
				request.addProperty("Verificador", datos[3]);

				// creamos el objeto con formato sobre usando la version 1.2 de
				// SOAP
				sobre = new SoapSerializationEnvelope(
						SoapEnvelope.VER12);

				// indicamos al sobre que vamos a hacer una llamada dotNET
				sobre.dotNet = true;
				// establecemos el cuerpo de la petición SOAP con el objeto
				// SoapObject
				sobre.setOutputSoapObject(request);
				// If the TIMEOUT resource is not an integer, parseInt throws, and the request ends
				// in the generic "2"/"-2" result.
				time = Integer.parseInt(getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url, time);

				// invocamos al servicio
				transporte.call(accionSoap, sobre);
				// obtenemos la respuesta SOAP
				SoapObject resultado = (SoapObject) sobre.getResponse();
				res = resultado.toString();
				// Each field is cut from the response's toString text, from just after its key up
				// to the next semicolon. The offsets are the key lengths: "SessionId=" is 10
				// characters, "Codigo=" 7 and "Mensaje=" 8. For example, text containing
				// "SessionId=ab; Codigo=00; Mensaje=ok;" gives "ab", "00" and "ok".
				SessionId = res.substring(res.indexOf("SessionId=") + 10,
						res.indexOf(";", res.indexOf("SessionId=") + 10));
				Codigo = res.substring(res.indexOf("Codigo=") + 7,
						res.indexOf(";", res.indexOf("Codigo=") + 7));
				Mensaje = res.substring(res.indexOf("Mensaje=") + 8,
						res.indexOf(";", res.indexOf("Mensaje=") + 8));
				Log.d("Codigo", Codigo);
				Log.d("mensaje", Mensaje);
				value[0] = SessionId;
				value[1] = Codigo;
				value[2] = Mensaje;

			} catch (SocketTimeoutException soe) {
				Log.d("Entro a socket time", "e.e");
				// "1" in slot 0 is the marker that onPostExecute checks to show the
				// communication-problem toast.
				value[0] = "1";
				value[1] = soe.getMessage();
				value[2] = "-1";
				Log.d("Causa", soe.toString());
			} catch (Exception e) {
				int x = 0;
				for (x = 0; x < e.getStackTrace().length; x++) {
					stack = stack + e.getStackTrace()[x].toString() + "\n";
				}
				Log.d("Causa", e.toString());
				Log.d("Trace", e.getStackTrace().toString());

				// "-2" in slot 2 is the marker for the unknown-error toast. A parsing failure,
				// such as a failed cast or substring, also ends up here.
				value[0] = "2";
				value[1] = e.getMessage();
				value[2] = "-2";

			}
			return value;
		}

		@Override
		public void onPostExecute(String[] d) {
			// The three code checks on d[1] come first and compare with the constant on the left,
			// so a null exception message in d[1] does not throw. Only after they fail are the "1"
			// marker in d[0] and the "-2" marker in d[2] tested, then "999", and any other case
			// shows Mensaje as an error.
			try {
				dialogo.dismiss();// mientras s eregresa a la actividad quita el
									// dialogo de espera
				if ("00".equals(d[1])) {
					// Code "00" means success. The field values go into the Bundle before the
					// fields are cleared, because clearing them first would pass empty strings.
					Log.d("00", "Entro aqui");
					Bundle b = new Bundle();
					b.putString("usr", usuario.getText().toString());
					b.putString("pas", password.getText().toString());

					usuario.setText("");
					password.setText("");
					Intent i = new Intent(MainActivity.this, MenuOne.class);
					i.putExtras(b);
					startActivity(i);
					// finish removes this screen, so going back from MenuOne does not return to
					// the login form.
					finish();
				} else if ("020".equals(d[1]))// credenciales invalidas
				{
					// Code "020" shows the server's Mensaje with a prompt to try again.
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast)); // load
																			// toast
																			// design
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText(d[2] + " vuelva  a intentarlo");
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if ("030".equals(d[1]))// error en formato campos u
												// obligatoriedad
				{

					// Code "030" shows a fixed message about the data format.
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast)); // load
																			// toast
																			// design
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText("Los datos no tienen el formato deseado");
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				}
				else if (d[0].equals("1"))// tiempo de espera agotado
				{
					// A timeout is reached only if d[1] did not match any of the three codes
					// above.
					Log.d("00", "Entro aqui else if d[0] =1");
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast));
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText("Hubo un problema con la  comunicación"
							+ " del servidor ,   inténtelo de nuevo");
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if (d[2].equals("-2"))// error desconocido
				{
					// This is the generic exception marker from doInBackground, shown with the
					// comFalla string.
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast)); // load
																			// toast
																			// design
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText(getString(R.string.comFalla));
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else if ("999".equals(d[1])) {
					// Code "999" is a server-side failure and is tested only after both exception
					// markers.
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast)); // load
																			// toast
																			// design
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText("Fallo la respuesta en el servidor "
							+ " vuelva a intentarlo");
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				} else {
					Log.d("else", "Mierda entro aqui -.- ");
					// Any other parsed code, for example "000", shows "Error: " followed by the
					// Mensaje in d[2].
					Toast toast1 = new Toast(getApplicationContext());
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,
							(ViewGroup) findViewById(R.id.layoutToast)); // load
																			// toast
																			// design
					TextView txtMsg = (TextView) layout
							.findViewById(R.id.txtMensaje);
					txtMsg.setText("Error: " + d[2]);
					toast1.setDuration(Toast.LENGTH_LONG);
					toast1.setView(layout);
					toast1.setGravity(Gravity.CENTER, 0, 0);
					toast1.show();
				}
			} catch (Exception e) {

				Log.d("Error preEx WSlogin", e.getMessage());
				e.printStackTrace();
			}
		}

	}
}
