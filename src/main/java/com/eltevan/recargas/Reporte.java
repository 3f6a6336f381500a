/*
 * Shows the user's sales summary from a SOAP service. onCreate reads the user and password from
 * the launching intent and, when a network is connected, starts getVentasAsync. That task reads
 * the transaction count and sale amount out of the response text and writes them into the report
 * field. Both buttons play an animation and then return to MenuOne with the same credentials,
 * which is the only way out because the back button does nothing.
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

public class Reporte extends ActionBarActivity {

	/**
	 * Shown by getVentasAsync for the length of the call; it is not cancelable, so the screen
	 * waits for the reply.
	 */
	ProgressDialog dialogo;
	Bundle bundle;
	/**
	 * Receives the summary text once the call succeeds.
	 */
	EditText reporte;
	Button aceptar;
	Button home;
	
	//Referencia Login
	String usr;
	String pas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporte);
		
		// Dialogo progress
        dialogo = new ProgressDialog(this);
    	dialogo.setMessage("Espere...");
    	dialogo.setTitle(getString(R.string.recuperandoInfo));
		dialogo.setCancelable(false);
		
		// Instancia de controles
		reporte = (EditText)findViewById(R.id.editText1);
		aceptar = (Button)findViewById(R.id.button1);
		
		
		// Both buttons only return to MenuOne, once their animation ends.
		aceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Animation anim = AnimationUtils.loadAnimation(Reporte.this, R.anim.animacion);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						navegaHome();
					}
				});
				
				v.startAnimation(anim);
			}
		});
		
		
		home = (Button)findViewById(R.id.button2);
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Animation anim = AnimationUtils.loadAnimation(Reporte.this, R.anim.animacion);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						navegaHome();
					}
				});
				
				v.startAnimation(anim);
			}
		});
        
        
    	// Expects extras carrying "usr" and "pas"; getExtras gives null when there are none, and
    	// the getString calls would then throw.
    	bundle = getIntent().getExtras();
    	
    	// Obtener usuario y password desde el bundle recibido
    	usr = bundle.getString("usr");
    	pas = bundle.getString("pas");
    		
    	
    	// Llamada al servcio de reportes
    	String[] d = new String[2];
		d[0] = usr;
		d[1] = pas;
    	
    	// Without a connection the task is never started, so the report stays empty and only the
    	// conNeed message appears.
    	if(verificaConexion(this)){
    		
    		new getVentasAsync().execute(d);
    		
    	}else{
    		MsgBox(getString(R.string.conNeed), 0, 0);
    	}
    	
	}
	/**
	 * Passes the same credentials back to MenuOne and finishes this screen. Exceptions are
	 * swallowed.
	 */
	private void navegaHome() {
		
		try{
				
				Bundle bundle = new Bundle();
		        bundle.putString("usr", usr);
		        bundle.putString("pas", pas);
		        
		        Intent intent = new Intent(this, MenuOne.class);
		        intent.putExtras(bundle);
				startActivity(intent);
				finish();
		
		} catch (Exception ex) {
		}
	}
	@Override
	public void onBackPressed() {
		// Boton atras deshabilitado
	}
	/**
	 * Looks only at the first two entries of getAllNetworkInfo(), if they exist. Networks after
	 * index 1 are ignored.
	 */
	public boolean verificaConexion(Context ctx) {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] redes = connec.getAllNetworkInfo();
        
        // Any one CONNECTED entry among them is enough; an empty array leaves the result false.
        for (int i = 0; i < 2 && i < redes.length; i++) {
             // ¿Tenemos conexión? ponemos a true
             if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                 bConectado = true;
             }
        }
        return bConectado;
	}
	/**
	 * Shows Mensaje in the custom toast layout, centered and shifted by the offsets; exceptions
	 * are swallowed, and the message is then not shown.
	 */
	private void MsgBox(String Mensaje, int xOffset, int yOffset) {
		try{
			
			Toast toast = new Toast(getApplicationContext());
	        LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate(R.layout.toast,(ViewGroup) findViewById(R.id.layoutToast));
	        TextView txtMsg = (TextView)layout.findViewById(R.id.txtMensaje);
	        txtMsg.setText(Mensaje);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.setView(layout);
	        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
	        toast.show();
	        
		}catch(Exception ex){
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reporte, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/*********************************************************************************
     * Asynctask getVentasAsync()
     * ****************************************************************************/
    
    public class getVentasAsync extends AsyncTask<String,Void,String[]>{
			
			@Override
			public void onPreExecute(){
				dialogo.show();
			}
			@Override
			protected String[] doInBackground(String... datos){
				
				// Slot 2 stays null on success and is "-1" or "-2" on failure; onPostExecute only
				// tests it for null.
				String[] value = new String[3];
				String stack = "";
				
				try{
					
					String url = getString(R.string.wsDir);
					String namespace = getString(R.string.NAMESPACEWS);
					String metodo = getString(R.string.METODOWSVENTADIA);
					String accionSoap = getString(R.string.ACTIONSOAPVENTADIA);
					SoapObject request = new SoapObject(namespace, metodo);
					
					
					// Adicionamos las propiedades al request
					request.addProperty("Usuario", datos[0]);
					request.addProperty("Password", datos[1]);
					
					SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
					sobre.dotNet = true;
					sobre.setOutputSoapObject(request);
					
					// The timeout comes from a string resource; a non-numeric value throws and
					// lands in the general catch.
					int time = Integer.parseInt(getString(R.string.TIMEOUT));
					HttpTransportSE transporte = new HttpTransportSE(url,time);
			
					transporte.call(accionSoap, sobre);
					
					SoapObject resultado = (SoapObject)sobre.getResponse();
					
					/*******************************************
					 * Tratamiento de la cadena de respuesta
					 *******************************************/
					
					String StringTrabajo = resultado.toString();
					
					// +14 skips "Transacciones=" and +6 skips "Venta=", and each value runs to the
					// next semicolon. For "Transacciones=12; Venta=350.5;" the slots get "12" and
					// "350.5".
					int index = StringTrabajo.indexOf("Transacciones=");
					index += 14;
					String strTransacciones = StringTrabajo.substring(index, StringTrabajo.indexOf(";", index));
					
					int index2 = StringTrabajo.indexOf("Venta=");
					index2+=6;
					String MontoVenta = StringTrabajo.substring(index2, StringTrabajo.indexOf(";", index2));
					
					Log.d("codigo", strTransacciones);
					Log.d("mensaje", MontoVenta);
					
					value[0] = strTransacciones;
					value[1] = MontoVenta;
					
					
				}catch(SocketTimeoutException soe){
					// Reached when the call runs past the timeout. This catch must come before the
					// general one, because a catch of a subclass after a catch of Exception does
					// not compile.
					Log.d("Entro a socket time", "e.e");

					value[0] = "1";
					value[1] = soe.getMessage();
					value[2] = "-1";
					
					Log.d("Causa", soe.toString());
				}catch(Exception ex){
					
					for(int x=0; x < ex.getStackTrace().length; x++){
						
						stack += ex.getStackTrace()[x].toString() + "\n";
					}
					Log.d("Causa", ex.toString());
					Log.d("Trace", ex.getStackTrace().toString());
					
					// Any other failure ends here, including a response with a missing key or
					// semicolon.
					value[0] = "2";
					value[1] = ex.getMessage();
					value[2] = "-2";
				}
				return value;
			}
			@Override
			public void onPostExecute(String[] d){
				
				try{
					
					dialogo.dismiss();
					// Slot 2 is set only on failure: then the report is left empty and a message
					// tells of the problem.
					if(d[2] == null){
						// For the example above, the report reads "Total de Transacciones: 12"
						// and, on the next line, "por un monto de $350.5".
						String r = "Total de Transacciones: " + d[0] + "\n" + "por un monto de $" + d[1];
						reporte.setText(r);
					}else{
						MsgBox(getString(R.string.comFalla), 0, 0);
					}
					
				}catch(Exception ex){
					// A failure while updating the screen is only logged.
					Log.d("Error preEx WSlogin", ex.getMessage());
					ex.printStackTrace();
				}
			}
	}
	
}
