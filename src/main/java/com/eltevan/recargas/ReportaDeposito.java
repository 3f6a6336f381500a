/*
 * Lets a logged-in user report a bank deposit through a SOAP service. onCreate takes the user and
 * password from the launching intent and starts cargaCuentas, whose response fills the spinner
 * with cuentaBanco items; choosing one stores its id in idCuenta. The report button plays an
 * animation, then registra validates the form and starts registraDeposito with seven values, and
 * the reply is shown in a toast. Both tasks share one progress dialog. Cancel hands the
 * credentials back to MenuOne, and since the back button does nothing, that is the way out.
 */
package com.eltevan.recargas;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ReportaDeposito extends ActionBarActivity {

	// Controles
	Spinner spin;
	EditText referencia;
	EditText monto;
	EditText observaciones;
	Button cancelar;
	Button reportar;
	/**
	 * Replaced by a new list each time cargaCuentas succeeds, and the spinner adapter is built
	 * over that list.
	 */
	List<cuentaBanco> list;
	/**
	 * One dialog shared by cargaCuentas and registraDeposito: each shows it in onPreExecute and
	 * dismisses it in onPostExecute, and because it is not cancelable the screen stays blocked
	 * while a call runs.
	 */
	ProgressDialog prog;
	
	// Variables
	int idCuenta;
	
	// Referencia de ventana padre
	String Origen;
	String Usuario;
	String Password;
	String Verificador;
	/**
	 * Extras of the launching intent; onCreate expects them to be present and to carry "usr" and
	 * "pas", since getExtras gives null when there are none and the getString calls would then
	 * throw.
	 */
	Bundle bundleRecibido;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporta_deposito);
		
		// Control de progress dialog
		prog = new ProgressDialog(this);
        prog.setMessage("Cargando...");
        prog.setTitle("Recuperando Informacion");
        prog.setCancelable(false);
        
        // Recuperar bundle recibido
        bundleRecibido = getIntent().getExtras();
        Usuario = bundleRecibido.getString("usr");
        Password = bundleRecibido.getString("pas");
        
        // Variables generales
        idCuenta = 0;
		
		// Spinner
		spin = (Spinner)findViewById(R.id.spinner1);
		
		// Starts empty so the field is never null before the accounts arrive.
		list = new ArrayList<cuentaBanco>();
		
		// Llamar al asynctask getCuentas
		String[] d = new String[2];
		d[0] = Usuario;
		d[1] = Password;
		
		// The task runs asynchronously and its onPostExecute runs on the main thread after
		// onCreate returns, so the selection listener below is already attached when the spinner
		// gets its accounts.
		new cargaCuentas().execute(d);
		
		// Instancia de controles
		cancelar = (Button)findViewById(R.id.button1);
        reportar = (Button)findViewById(R.id.button2);
        referencia = (EditText)findViewById(R.id.editText1);
        monto = (EditText)findViewById(R.id.editText2);
        observaciones = (EditText)findViewById(R.id.editText3);
        
        // Botones
        cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("usr", Usuario);
		        bundle.putString("pas", Password);
		        
		        // Returns to MenuOne with the same credentials, and finish() removes this screen
		        // from the back stack.
		        Intent intent = new Intent(ReportaDeposito.this, MenuOne.class);
		        intent.putExtras(bundle);
		        startActivity(intent);
		        
		        finish();
			}
		});
        reportar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// registra() is called only from onAnimationEnd, so validation and submission wait
				// until the button animation has finished.
				Animation ani = AnimationUtils.loadAnimation(ReportaDeposito.this, R.anim.animacion);
				
				ani.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						registra();
					}
				});
				
				v.startAnimation(ani);
			}
		});
        
        
        
        // Item selected listener 
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
				
				// Items are the cuentaBanco objects of the adapter built in cargaCuentas; the
				// chosen account's id becomes idCuenta, which registra requires to be greater than
				// zero.
				cuentaBanco ctaBco = (cuentaBanco)parent.getItemAtPosition(position);

				idCuenta = ctaBco.getId();
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// The offset of -160 raises the toast 160 pixels above the screen center.
				MsgBox("Por favor seleccione una cuenta", 0, -160);
			}
		});
	}
	/**
	 * Checks in order that an account is chosen, a reference and an amount are typed and the
	 * amount is above zero; the first failing check shows its message and nothing is sent. An
	 * empty observations field is allowed.
	 */
	public void registra(){
		
		// Validaciones
		if(idCuenta > 0){
			
			if(!referencia.getText().toString().equals("")){
				
				if(!monto.getText().toString().equals("")){
					
					// Non-numeric input such as "." counts as zero. Input such as "1e3" parses as
					// 1000 and passes the check.
					Double dblMonto = 0.0;
					try{
						dblMonto = Double.parseDouble(monto.getText().toString());
					}catch(NumberFormatException ex){
					}
					if(dblMonto > 0){
						
						// Obtener la fecha
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						String fecha = sdf.format(new Date());
						
						
						// Parametros de registro de deposito
						String[] d = new String[7];
						
						d[0] = Usuario;
						d[1] = Password;
						d[2] = String.valueOf(idCuenta);
						d[3] = referencia.getText().toString();
						d[4] = fecha;
						d[5] = monto.getText().toString();
						d[6] = observaciones.getText().toString();
						
						new registraDeposito().execute(d);
						
					}else{
						MsgBox("El monto debe ser mayor a cero.", 0, 0);
					}
					
				}else{
					MsgBox("Debe capturar el monto para continuar.", 0, 0);
				}
				
			}else{
				MsgBox("Debe capturar su referencia para continuar", 0, 0);
			}
			
		}else{
			MsgBox("Debe seleccionar una cuenta de banco para continuar.", 0, 0);
		}
	}
	/**
	 * Shows Mensaje in the custom toast layout for the long duration, centered and shifted by the
	 * offsets. Any exception while building it is swallowed, and the message is then not shown.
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
	public void onBackPressed() {
		// Boton atras deshabilitado
	}
	/**
	 * Same hand-off to MenuOne as the cancel button; exceptions are swallowed.
	 */
	private void navegaHome() {
		
		try{
				
				Bundle bundle = new Bundle();
		        bundle.putString("usr", Usuario);
		        bundle.putString("pas", Password);
		        
		        Intent intent = new Intent(this, MenuOne.class);
		        intent.putExtras(bundle);
				startActivity(intent);
				finish();
		
		} catch (Exception ex) {
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reporta_deposito, menu);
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
	
	
	/*********************************************************
	 *                   ASYNCTASK
	 *********************************************************/
	
	/****************************************************
	 * Asynctask cargaCuentas()
	 * ******************************************************/
	
	public class cargaCuentas extends AsyncTask<String, Void, String[]>{
		
		@Override
		public void onPreExecute(){
			prog.show();
		}
		@Override
		protected String[] doInBackground(String... datos){
			
			// Slots: 0 = response code, 1 = message, 2 = full response text. On any exception only
			// the message is set.
			String[] value = new String[3];
				
			try{
				
				String url = getString(R.string.wsDir);
				String namespace = getString(R.string.NAMESPACEWS);
				String metodo = getString(R.string.METODOWSGETCUENTAS);
				String accionSoap = getString(R.string.ACTIONSOAPGETCUENTAS);
				// URL, namespace, method, SOAP action and timeout come from string resources; a
				// non-numeric TIMEOUT throws inside the try and ends in the comFalla message.
				SoapObject request = new SoapObject(namespace, metodo);
				
				// Adicionamos las propiedades al request
				
				request.addProperty("Usuario", datos[0]);
				request.addProperty("Password", datos[1]);
				
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				// dotNet marks the envelope for a .NET-style service, and VER12 selects SOAP 1.2.
				sobre.dotNet = true;
				sobre.setOutputSoapObject(request);
				
				int time = Integer.parseInt(getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url,time);
		
				transporte.call(accionSoap, sobre);
				
				SoapObject resultado = (SoapObject)sobre.getResponse();
				
				/*******************************************
				 * Tratamiento de la cadena de respuesta
				 *******************************************/
				
				String StringTrabajo = resultado.toString();
				
				// Fields are read from the SoapObject's text form: +7 skips "Codigo=", and the
				// value runs to the next semicolon. For "Codigo=000; Mensaje=OK;" this gives "000"
				// and "OK". A missing key or semicolon makes substring throw, which lands in the
				// catch.
				int index = StringTrabajo.indexOf("Codigo=");
				index += 7;
				String strNuevoCodigo = StringTrabajo.substring(index, StringTrabajo.indexOf(";", index));
				
				int index2 = StringTrabajo.indexOf("Mensaje=");
				index2+=8;
				String MensajeRespuesta = StringTrabajo.substring(index2, StringTrabajo.indexOf(";", index2));
				
				value[0] = strNuevoCodigo;
				value[1] = MensajeRespuesta;
				// The whole text is kept because onPostExecute splits the account entries out of
				// it.
				value[2] = StringTrabajo;
					
			}catch(Exception ex){
				Log.d("ExceptionGetCuentas", ex.toString());
				value[1] = getString(R.string.comFalla);
			}
			return value;
					
		}
		@Override
		public void onPostExecute(String[] d){
			
			prog.dismiss();
			
			// "000" is the only code treated as success. A null code, after a failed call, goes to
			// the else branch, and MsgBox shows the failure.
			if("000".equals(d[0])){
				
				// Procesar las cuentas recibidas
				
				String[] ctas = d[2].split("Cuentas=anyType");
				
				// A fresh list each time, so the adapter holds only the accounts of this response.
				list = new ArrayList<cuentaBanco>();
				
				// Each piece after a "Cuentas=anyType" marker is taken as one account; pieces
				// lacking either key are skipped.
				for(int x=0; x<ctas.length; x++){
					
					if(ctas[x].contains("Id_Cuenta") && ctas[x].contains("Cuenta")){
						
						// Obtenemos el ID
						int inicio = ctas[x].indexOf("Id_Cuenta=");
						// inicio > 0 rejects a missing key (-1) and also a key at position 0; fin
						// is the first semicolon in the piece, which must close the id.
						int fin = ctas[x].indexOf(";");
						
						if(inicio > 0 && fin > 0){
						
							// For "{Id_Cuenta=5; Cuenta=ABC; }" inicio is 1 and fin is 12, so the
							// id is substring(11, 12) = "5"; 10 is the length of "Id_Cuenta=".
							int idCta = Integer.valueOf(ctas[x].substring(inicio + 10, fin));
						
							// The leading space keeps this search from matching inside
							// "Id_Cuenta=". In the example inicio is 13 and the next semicolon
							// after the id's is at 24, so substring(21, 24) gives "ABC"; 8 is the
							// length of " Cuenta=".
							inicio = ctas[x].indexOf(" Cuenta=");
							fin = ctas[x].indexOf(";", fin + 1);
						
							if(inicio > 0 && fin > 0){
								String DescripCta = ctas[x].substring(inicio + 8, fin);
						
								list.add(new cuentaBanco(idCta, DescripCta));
							}
						}
					}
				}
				
				// simple_spinner_item shows each item's toString, which is the account
				// description; the spinner then selects its first item, which sets idCuenta
				// through onItemSelected.
				ArrayAdapter<cuentaBanco> adap = new ArrayAdapter<cuentaBanco>(ReportaDeposito.this, android.R.layout.simple_spinner_item,list);
				spin.setAdapter(adap);
			}else{
				MsgBox(d[1], 0, 0);
			}
		}
	}
	
	/**********************************************************
	 * Asynctask registraDeposito()
	 * ********************************************************/
	
	public class registraDeposito extends AsyncTask<String, Void, String[]>{
		
		@Override
		public void onPreExecute(){
			prog.show();
		}
		@Override
		protected String[] doInBackground(String... datos){
			
			// Slots: 0 = code, 1 = message. A failed call gives code "2" and says so.
			String[] value = new String[2];
				
			try{
				
				String url = getString(R.string.wsDir);
				String namespace = getString(R.string.NAMESPACEWS);
				String metodo = getString(R.string.METODOWSRDEPOSITO);
				String accionSoap = getString(R.string.ACTIONSOAPRDEPOSITO);
				SoapObject request = new SoapObject(namespace, metodo);
				
				// Adicionamos las propiedades al request
				
				request.addProperty("Usuario", datos[0]);
				request.addProperty("Password", datos[1]);
				request.addProperty("Id_Cuenta", datos[2]);
				request.addProperty("Referencia", datos[3]);
				request.addProperty("FechaDeposito", datos[4]);
				request.addProperty("Monto", datos[5]);
				request.addProperty("Observaciones", datos[6]);
				
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				sobre.dotNet = true;
				sobre.setOutputSoapObject(request);
				
				int time = Integer.parseInt(getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url,time);
		
				transporte.call(accionSoap, sobre);
				
				SoapObject resultado = (SoapObject)sobre.getResponse();
				
				/*******************************************
				 * Tratamiento de la cadena de respuesta
				 *******************************************/
				
				String StringTrabajo = resultado.toString();
				
				// Same parsing as in cargaCuentas: the text between "Codigo=" or "Mensaje=" and
				// the next semicolon.
				int index = StringTrabajo.indexOf("Codigo=");
				index += 7;
				String strNuevoCodigo = StringTrabajo.substring(index, StringTrabajo.indexOf(";", index));
				
				int index2 = StringTrabajo.indexOf("Mensaje=");
				index2+=8;
				String MensajeRespuesta = StringTrabajo.substring(index2, StringTrabajo.indexOf(";", index2));
				
				value[0] = strNuevoCodigo;
				value[1] = MensajeRespuesta;
					
			}catch(Exception ex){
				value[0] = "2";
				value[1] = getString(R.string.comFalla);
			}
			return value;
					
		}
		/**
		 * The fields are cleared only once the deposit is recorded, so after a server error or a
		 * failed call the user can retry them as typed.
		 */
		@Override
		public void onPostExecute(String[] d){
			
			prog.dismiss();
			// The message is shown whatever the code, so both the server's text and the comFalla
			// text reach the user.
			MsgBox(d[1], 0, 0);
			if("000".equals(d[0])){
				referencia.setText("");
				monto.setText("");
				observaciones.setText("");
			}
			
		}
		/**
		 * Copy of the activity's MsgBox; calls inside this task resolve to this one.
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
	}
}
