/*
 * Runs a phone top-up screen: it reads usr, pas and car from the launching intent and, when a
 * network is up, starts two SOAP calls, one that fills the amount spinner and one that shows the
 * balance. The user types a phone number twice and picks an amount. The accept button runs recarga
 * once its animation ends, and recargaAsync then opens Ticket on a success code. The three
 * AsyncTask inner classes share one ProgressDialog, and each reads its reply by searching the text
 * of the response SoapObject's toString for "Key=" and the following ";".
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
import android.text.Editable;
import android.text.TextWatcher;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Recargas extends ActionBarActivity {

	Spinner spin;
	Button aceptar,home;
	/**
	 * Replaced by cargaMontosAsync on its background thread and handed to the spinner adapter in
	 * its onPostExecute, so the spinner shows whatever the last load produced.
	 */
	List<montoRecarga> list = new ArrayList<montoRecarga>();
	/**
	 * _monto is the value of the selected spinner item and stays null until a selection happens.
	 * car is the int extra "car" turned into text, so it can be sent as a SOAP property.
	 */
	String _monto,pas,usr,car;
	EditText telefono, confirma;
	TextView saldo;
	/**
	 * Set only by the confirmation watcher, and only when the confirmation reaches 10 characters.
	 */
	Boolean coinciden;
	
	Bundle bundle;
	
	/**
	 * One dialog for all three tasks: each onPreExecute shows it and each onPostExecute dismisses
	 * it. Because onCreate starts two tasks, the first one to finish closes it while the other may
	 * still be running.
	 */
	ProgressDialog dialogo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recargas);
		
		//Barra de progreso de consulta WS
		dialogo = new ProgressDialog(Recargas.this);
    	dialogo.setMessage("Espere...");
    	dialogo.setTitle(this.getString(R.string.recuperandoInfo));
    	dialogo.setCancelable(false);
		
		spin = (Spinner) findViewById(R.id.spinner1);
		saldo = (TextView) findViewById(R.id.textView1);
		
		telefono = (EditText) findViewById(R.id.editText1);
		confirma = (EditText) findViewById(R.id.editText2);
		
		home = (Button) findViewById(R.id.button1);
	
		bundle = this.getIntent().getExtras();
		
		usr = bundle.getString("usr");
		pas = bundle.getString("pas");
		car = String.valueOf(bundle.getInt("car"));

		// cargaMontosAsync reads index 2 as Carrier, while getSaldoAsync uses only indexes 0 and
		// 1.
		String[] d = new String[]{usr,pas,car};
		
		
		if(verificaConexion(this)) {
			new cargaMontosAsync().execute(d);
			new getSaldoAsync().execute(d);
		}
			
		else
			MsgBox(getString(R.string.conNeed),0,0);
		
		
		telefono.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the phone field while the confirmation holds text clears the
				// confirmation. That clear fires the confirmation's afterTextChanged with an empty
				// field, so if the phone now has fewer than 10 characters, the warning toast shows
				// and focus returns here.
				if(confirma.getText().length()>0)
				{
					confirma.setText("");
				}
				else
				{
					// When the confirmation is empty, reaching exactly 10 characters moves focus
					// to the confirmation field.
					if(telefono.getText().length()==10)
					{
						confirma.requestFocus();
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		confirma.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change to the confirmation, including the programmatic clear
				// above.
				if(telefono.getText().length()<10)
				{
					Toast.makeText(Recargas.this, "Debe completar con 10 dígitos el campo teléfono para después confirmarlo", Toast.LENGTH_LONG).show();
					telefono.requestFocus();
				}
				else
				{
					// Compares the two fields only when the confirmation has exactly 10
					// characters, so partial input gives no mismatch message.
					if(confirma.getText().length()==10)
					{
						if(!telefono.getText().toString().equals(confirma.getText().toString()))
						{
							Toast.makeText(Recargas.this, "Los números de teléfonos no coinciden", Toast.LENGTH_LONG).show();
							coinciden = false;
						}
						else
						{
							coinciden = true;
							// aceptar is assigned further down in onCreate, before the user can
							// type, so it is set by the time this line can run.
							aceptar.requestFocus();
						}
							
					}
				}
			}
		});
		
		//EVENTO AL SELECCIONAR EL SPINNER DE MONTOS
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

				montoRecarga monto = (montoRecarga) parent.getItemAtPosition(pos);
				_monto = monto.getValue();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// The y offset of -160 moves this toast 160 pixels from the centre, unlike the
				// other calls, which use 0,0.
				MsgBox("Por favor seleccione una cuenta", 0, -160);
			}
			
		});
		
		aceptar = (Button) findViewById(R.id.button2);
		
		aceptar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v){
				//CREO UNA ANIMACION DESDE EL XML
				Animation anim = AnimationUtils.loadAnimation(Recargas.this, R.anim.animacion);

				//CREO UN LISTENER DE ESTA ANIMACION EN CUESTION
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) { 
						//UNA VEZ TERMINADA LA ANIMACION REALIZA LA RECARGA
						recarga();
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }
				});

				//INICIA LA ANIMACION
				v.startAnimation(anim);
			}
		});
		
		home.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v){
				//CREO UNA ANIMACION DESDE EL XML
				Animation anim = AnimationUtils.loadAnimation(Recargas.this, R.anim.animacion);

				//CREO UN LISTENER DE ESTA ANIMACION EN CUESTION
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) { 
						//DESDE AQUI LLAMO A LA SIGUIENTE VENTANA UNA VEZ TERMINADA LA ANIMACION
						navegaHome();
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationStart(Animation animation) { }
				});

				//INICIA LA ANIMACION
				v.startAnimation(anim);
			}
		});
	}
	
	@Override
	public void onBackPressed() { return;}

	private void navegaHome ()
	{
		try
		{
			// Only usr and pas are passed to MenuOne; car is not forwarded.
			Bundle bundle = new Bundle();
			bundle.putString("usr", usr);
			bundle.putString("pas", pas);
			
			Intent a = new Intent(Recargas.this,MenuOne.class);
			a.putExtras(bundle);
			startActivity(a);
			finish();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void recarga ()
	{
		if(verificaConexion(Recargas.this))
		{
			String t = telefono.getText().toString();
			String c = confirma.getText().toString();
			
			// Checks only that both fields are non-empty and equal; the 10-digit length is
			// enforced only by the watchers' prompts.
			if(!t.equals("") && !c.equals(""))
			{
				if(c.equals(t))
				{
					// This order must match the indexes recargaAsync reads: 0 Usuario, 1 Password,
					// 2 Telefono, 3 Carrier, 4 Monto.
					String[] d = new String[]{usr,pas,t,this.car,this._monto};
								
					new recargaAsync().execute(d);
				}
				else
					MsgBox("Los telefonos no coinciden.",0,0);
			}
			else
				MsgBox("El campo telefono y confirmacion son necesarios.",0,0);
		}
		else
			MsgBox(getString(R.string.conNeed),0,0);
	}

	//Verifica si hay conexion en las primeras dos redes (datos moviles y WIFI)
	public boolean verificaConexion(Context ctx) 
	{
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager)ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);

		NetworkInfo[] redes = connec.getAllNetworkInfo();

		// Looks at no more than the first two entries the system returns. An empty array gives
		// false, and a single entry is checked alone because of the length bound.
		for (int i = 0; i < 2 && i < redes.length; i++) {
			if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
				bConectado = true;
			}
		}

		return bConectado;
	}

	//METODO PARA SACAR UN BUEN TOAST
	private void MsgBox(String Mensaje,int x,int y){
		try {
			Toast toast = new Toast(getApplicationContext());

			LayoutInflater inflater = getLayoutInflater();

			// The custom toast layout supplies the text view, and the offsets x and y shift the
			// toast from the screen centre.
			View layout = inflater.inflate(R.layout.toast,(ViewGroup) findViewById(R.id.layoutToast));

			TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
			txtMsg.setText(Mensaje);

			toast.setDuration(Toast.LENGTH_LONG);

			toast.setView(layout);

			toast.setGravity(Gravity.CENTER,x,y);

			toast.show();
		}
		catch(Exception e){

		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recargas, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public class recargaAsync extends AsyncTask<String, Void, String[]> {

		@Override
		public void onPreExecute()
		{
			dialogo.show();
		}
		
		@Override
		protected String[] doInBackground(String... datos) {
			
			// Slots are 0 code, 1 folio, 2 message shown on failure, 3 ticket. On the error paths
			// slot 3 stays null.
			String[] value = new String[4]; 
			String stack = "";
			String CodigoError,FolioVenta,Mensaje, Ticket;
			
			try {
				String url = Recargas.this.getString(R.string.wsDir);
				String namespace = Recargas.this.getString(R.string.NAMESPACEWS);
				String metodo = Recargas.this.getString(R.string.METODOWSRECARGA);
				String accionSoap = Recargas.this.getString(R.string.ACTIONSOAPRECARGA);
				
				SoapObject request = new SoapObject(namespace, metodo);
				request.addProperty("Usuario",datos[0]);
				request.addProperty("Password",datos[1]);
				request.addProperty("Telefono",datos[2]);
				request.addProperty("Carrier",datos[3]);
				request.addProperty("Monto",datos[4]);
				
				// SOAP 1.2 envelope with dotNet set, the same settings the other two tasks use.
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				sobre.dotNet = true;
				sobre.setOutputSoapObject(request);
				
				// The timeout comes from a string resource. If it does not parse as an int, the
				// exception lands in the generic catch and the result code is "2".
				final int time = Integer.parseInt(Recargas.this.getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url, time);

				transporte.call(accionSoap, sobre);

				SoapObject resultado = (SoapObject) sobre.getResponse();

				String res = resultado.toString();

				// Each offset is the key's length, so the value starts right after "=" and runs to
				// the next ";". For example, in "CodigoError=000; FolioVenta=" the value starts at
				// index 12, the ";" is at 15, and the result is "000". A missing key or ";"
				// throws, which the generic catch turns into code "2".
				CodigoError = res.substring(res.indexOf("CodigoError=") + 12, res.indexOf(";", res.indexOf("CodigoError=") + 12));
				FolioVenta = res.substring(res.indexOf("FolioVenta=") + 11, res.indexOf(";", res.indexOf("FolioVenta=") + 11));
				Mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));
				Ticket = res.substring(res.indexOf("Ticket=") + 7, res.indexOf(";", res.indexOf("Ticket=") + 7));

				Log.d("CodigoError",CodigoError);
				Log.d("FolioVenta",FolioVenta);
				Log.d("Mensaje",Mensaje);
				Log.d("Ticket",Ticket);
				
				value[0]=CodigoError;
				value[1]=FolioVenta;
				value[2]=Mensaje;
				value[3]=Ticket;
			}
			catch (SocketTimeoutException soe){
				//EL METODO HA SIDO INTERRUMPIDO POR EXCESO DE ESPERA
				Log.d("Entro a socket time","e.e");
				// Timeout result: code "1", the exception message as folio, and "-1" as the
				// message, which onPostExecute then shows in the toast.
				value[0]="1";value[1]=soe.getMessage();value[2]="-1";

				Log.d("Causa",soe.toString());
			}
			catch (Exception ex)
			{
				for(int x=0; x<ex.getStackTrace().length;x++)
				{
					stack += ex.getStackTrace()[x].toString() + "\n";
				}
				Log.d("Causa",ex.toString());
				Log.d("Trace",ex.getStackTrace().toString());
				// Other failures are marked with code "2".
				value[0]="2";value[1]=ex.getMessage();value[2]="-2";
			}
			return value;
	   }
	 
	   @Override
	   public void onPostExecute(String[] d) 
	   {
		   try 
		   {
		   		dialogo.dismiss();

				// Both "000" and "00" count as success. Anything else, including the "1" and "2"
				// error codes, shows slot 2 in a toast and stays on this screen.
				if(d[0].equals("000") || d[0].equals("00"))
				{	
					Bundle bundle = new Bundle();
					bundle.putString("usr",Recargas.this.usr);
					bundle.putString("pas", Recargas.this.pas);
					bundle.putString("car", Recargas.this.car);
					// Ticket receives the ticket text under "tic" and the folio under "fol", along
					// with the credentials and carrier.
					bundle.putString("tic", d[3]);
					bundle.putString("fol", d[1]);


					Intent a = new Intent(Recargas.this,Ticket.class);
					a.putExtras(bundle);
					startActivity(a);
					finish();
				}
				else
					MsgBox(d[2],0,0);
		   } 
		   catch (Exception ex) 
		   {
			   Log.d("Error preEx WSlogin",ex.getMessage());
			   ex.printStackTrace();
		   }
	   }
	}
	
	public class getSaldoAsync extends AsyncTask<String, Void, String[]> {

		@Override
		public void onPreExecute()
		{
			dialogo.show();
		}
		
		@Override
		protected String[] doInBackground(String... datos) {
			
			String[] value = new String[3]; 
			String stack = "";
			String codigo,mensaje,saldo;
			
			try {
				String url = Recargas.this.getString(R.string.wsDir);
				String namespace = Recargas.this.getString(R.string.NAMESPACEWS);
				String metodo = Recargas.this.getString(R.string.METODOWSSALDO);
				String accionSoap = Recargas.this.getString(R.string.ACTIONSOAPSALDO);
				
				SoapObject request = new SoapObject(namespace, metodo);
				request.addProperty("Usuario",datos[0]);
				request.addProperty("Password",datos[1]);
				
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				sobre.dotNet = true;
				sobre.setOutputSoapObject(request);
				
				final int time = Integer.parseInt(Recargas.this.getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url, time);

				transporte.call(accionSoap, sobre);

				SoapObject resultado = (SoapObject) sobre.getResponse();

				String res = resultado.toString();

				// "Codigo=" is 7 characters and "Mensaje=" is 8. The balance key
				// "Saldo=anyType{Saldo=" is 20 characters, so the value is taken from inside the
				// nested Saldo object, up to the next ";".
				codigo = res.substring(res.indexOf("Codigo=") + 7, res.indexOf(";", res.indexOf("Codigo=") + 7));
				mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));
				saldo = res.substring(res.indexOf("Saldo=anyType{Saldo=") + 20, res.indexOf(";", res.indexOf("Saldo=anyType{Saldo=") + 20));

				Log.d("codigo",codigo);
				Log.d("mensaje",mensaje);
				Log.d("saldo",saldo);
				
				value[0]=codigo;value[1]=mensaje;value[2]=saldo;
			}
			catch (SocketTimeoutException soe){
				//EL METODO HA SIDO INTERRUMPIDO POR EXCESO DE ESPERA
				Log.d("Entro a socket time","e.e");
				value[0]="1";value[1]=soe.getMessage();value[2]="-1";

				Log.d("Causa",soe.toString());
			}
			catch (Exception ex)
			{
				for(int x=0; x<ex.getStackTrace().length;x++)
				{
					stack += ex.getStackTrace()[x].toString() + "\n";
				}
				Log.d("Causa",ex.toString());
				Log.d("Trace",ex.getStackTrace().toString());
				value[0]="2";value[1]=ex.getMessage();value[2]="-2";
			}
			return value;
	   }
	 
	   @Override
	   public void onPostExecute(String[] d) 
	   {
		   try 
		   {
				dialogo.dismiss();
	
				// Both branches show "message $balance". On the error paths this becomes the
				// exception message followed by " $-1" or " $-2".
				if(d[0].equals("000"))
				{	
					saldo.setText(d[1]+" $"+d[2]);
				}
				else
				{
					saldo.setText(d[1]+" $"+d[2]);
				}
		   } 
		   catch (Exception ex) 
		   {
			   Log.d("Error preEx WSlogin",ex.getMessage());
			   ex.printStackTrace();
		   }
	   }
	}
	
	public class cargaMontosAsync extends AsyncTask<String, Void, String[]> {

		@Override
		public void onPreExecute()
		{
			//mostrar dialogo
			dialogo.show();
		}
		
		@Override
		protected String[] doInBackground(String... datos) {
			
			// Never filled; the amounts travel back through the list field instead of this return
			// value.
			String[] value = new String[3];
			
			try {
				
				String url = Recargas.this.getString(R.string.wsDir);
				String namespace = Recargas.this.getString(R.string.NAMESPACEWS);
				String metodo = Recargas.this.getString(R.string.METODOWSGETMONTOS);
				String accionSoap = Recargas.this.getString(R.string.ACTIONSOAPGETMONTOS);
				
				SoapObject request = new SoapObject(namespace, metodo);
				request.addProperty("Usuario",datos[0]);
				request.addProperty("Password",datos[1]);
				request.addProperty("Carrier",datos[2]);
				
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				sobre.dotNet = true;
				sobre.setOutputSoapObject(request);
				
				final int time = Integer.parseInt(Recargas.this.getString(R.string.TIMEOUT));
				HttpTransportSE transporte = new HttpTransportSE(url, time);

				transporte.call(accionSoap, sobre);

				SoapObject resultado = (SoapObject) sobre.getResponse();

				String res = resultado.toString();

				String codigo,mensaje;

				// The codigo and mensaje offsets follow the same rule as in recargaAsync, with key
				// lengths of 7 and 8.
				codigo = res.substring(res.indexOf("Codigo=") + 7, res.indexOf(";", res.indexOf("Codigo=") + 7));
				mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));
	
				if(codigo.equals("000"))
				{
					// Splits the reply text at each "Montos=anyType" marker, so each piece after
					// the first holds one amount entry. A piece qualifies only if it contains both
					// field names.
					String []ctas = res.split("Montos=anyType");
					
					list = new  ArrayList<montoRecarga>();
					
					for(int x=0; x<ctas.length; x++)
				    {
				    	if(ctas[x].contains("MontoRecarga") && ctas[x].contains("DescMontoRecarga"))
				    	{
				    		int i1 = ctas[x].indexOf("MontoRecarga=");
				    		// The amount is taken from after "MontoRecarga=" (13 characters) up to
				    		// the first ";" in the piece, so the code requires the amount to be
				    		// the piece's first field. For example, in "{MontoRecarga=50;
				    		// DescMontoRecarga=Cincuenta; }" the key is at 1, the ";" is at 16,
				    		// and the amount is "50".
				    		int i2 = ctas[x].indexOf(";");
				    		
				    		// A check of greater than zero rejects a missing key (-1) and also a
				    		// key at the very start of the piece.
				    		if(i1>0 && i2>0)
				    		{
				    			String monto = ctas[x].substring(i1+13,i2);
				    			
				    			i1 = ctas[x].indexOf("DescMontoRecarga=");
				    			// The description, after "DescMontoRecarga=" (17 characters), runs
				    			// up to the second ";" in the piece. In the example above it is
				    			// "Cincuenta".
				    			i2 = ctas[x].indexOf(";", i2+1);
				    			
				    			if(i1>0 && i2>0)
				    			{
				    				String descripcion =  ctas[x].substring(i1+17, i2);
				    				
				    				montoRecarga mR = new montoRecarga(descripcion,monto);
				    				
				    				list.add(mR);
				    			}
				    		}		    		
				    	}
				    }
				}
				else
				{
					// A non-"000" code closes the screen from the background thread. onPostExecute
					// still runs with the list left empty.
					Recargas.this.finish();
				}

			}
			catch(Exception e)
			{
				// Any failure, including a parse error partway through, is only logged. Entries
				// added before the error remain in list.
				Log.d("ExceptionGetCuentas", e.toString());
			}
			return value;
	    }
	 
	   @Override
	   public void onPostExecute(String[] d) 
	   {
		   dialogo.dismiss();
		   
		   // If the call failed before list was filled, list is still empty here and so is the
		   // spinner.
		   ArrayAdapter<montoRecarga> adap = new ArrayAdapter<montoRecarga>(Recargas.this, android.R.layout.simple_spinner_item, list);
		   // Setting the adapter selects the first item, if there is one, which fires
		   // onItemSelected and fills _monto.
		   spin.setAdapter(adap);
	   }
	}

}
