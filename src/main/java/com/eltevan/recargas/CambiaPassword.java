/*
 * Lets a logged-in user change their password by checking the typed fields locally and then
 * sending the change to a SOAP web service. onCreate reads the user, password and carrier code
 * from the launching intent and wires two buttons, each of which first plays a press animation and
 * then either returns to MenuOne or runs cambialo. cambialo validates the form and starts
 * CambiaContrasena, which shows the shared progress dialog, makes the call off the UI thread and,
 * back on the UI thread, reports the result, clears the fields and, on code "000", opens
 * MainActivity.
 */
package com.eltevan.recargas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CambiaPassword extends ActionBarActivity {
	/**
	 * Inputs for the old password, the new password and its confirmation; cambialo reads all three
	 * and CambiaContrasena clears them after every answer.
	 */
	EditText PassworAnterior,PassworNuevo,PasswordConfirma;
	/**
	 * Password starts as the value passed in the intent and is what the old-password field must
	 * match; it is overwritten only after a successful change.
	 */
	String Usuario,Password,Origen,car,Verificador;
	Bundle bundle;
	Button Home,Cambiar;
	/**
	 * Shared with CambiaContrasena, which shows it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	ProgressDialog prog;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cambiapassword, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cambiapassword);
		PassworAnterior=(EditText)findViewById(R.id.editText2);
		PassworNuevo=(EditText)findViewById(R.id.editText3);
		PasswordConfirma=(EditText)findViewById(R.id.editText4);
		Home=(Button)findViewById(R.id.button1);
		Cambiar=(Button)findViewById(R.id.button2);
		
		//Inicializando ProgressDialog
		
		prog = new ProgressDialog(this);
    	prog.setMessage("Cargando...");
    	prog.setTitle("Procesando Informacion");
    	// Not cancelable, so it cannot be dismissed while the request runs; only onPostExecute
    	// closes it.
    	prog.setCancelable(false);			

		//Recuperando variables del Intent
		
    	bundle=getIntent().getExtras();
    	Usuario=bundle.getString("usr");
    	Password=bundle.getString("pas");
    	// Bundle.getInt yields 0 when "car" is absent, so car becomes "0" in that case.
    	car=String.valueOf(bundle.getInt("car"));
    	
    	String datos[]={Usuario,Password,car};
    	
		Home.setOnClickListener(new OnClickListener(){
	
			@Override
			public void onClick(View v) {
				// Navigation runs in onAnimationEnd, so the button's animation plays to the end
				// before the screen is left.
				Animation anim = AnimationUtils.loadAnimation(CambiaPassword.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						navegaHome();
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
					v.startAnimation(anim);
			}
		});
    	
		Cambiar.setOnClickListener(new OnClickListener(){
	
			@Override
			public void onClick(View v) {
				Animation ani = AnimationUtils.loadAnimation(CambiaPassword.this, R.anim.animacion); 
				ani.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) { }
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Validation and the request start only after the press animation ends.
						cambialo();
					}
				});
				v.startAnimation(ani);
			}
		});
		
	}
	
/**
 * Opens MenuOne with only "usr" and "pas"; the carrier code is not passed on. Any exception is
 * swallowed, so a failed start leaves this screen open.
 */
private void navegaHome(){
		
	   	try {
			Bundle bundle = new Bundle();
			bundle.putString("usr", Usuario);
			bundle.putString("pas", Password);
			// finish() only schedules the close, so startActivity below still works from this
			// activity.
			finish();
			Intent intent = new Intent(this, MenuOne.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}catch (Exception e) { }
}//end navegaHome




/**
 * Shows a long toast built from the custom toast layout, with the text put in txtMensaje. Any
 * exception is swallowed, so a message can silently fail to appear.
 */
private void MsgBox(String Mensaje, int x, int y) {
	try
	{
	Toast toast = new Toast(getApplicationContext());
	LayoutInflater inflater = getLayoutInflater();
	View layout = inflater.inflate
	(R.layout.toast,
	(ViewGroup) findViewById(R.id.layoutToast));
	
	TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
	txtMsg.setText(Mensaje);
	toast.setDuration(Toast.LENGTH_LONG);
	toast.setView(layout);
	// Every caller here passes 0, 0, which keeps the toast exactly centred.
	toast.setGravity(Gravity.CENTER, x, y);
	toast.show();
	}
	catch (Exception e) {
		
	}
	}
	
	  /**
	   * Empty on purpose: the back key does nothing, so the Home button is the only way out of
	   * this screen.
	   */
	  @Override
	    public void onBackPressed() { }

/**
 * The checks run in order and stop at the first failure: old password wrong, then new one empty,
 * then confirmation different. For example, with the stored password "abc", old "abc", new "xyz"
 * and confirm "xy", the third check shows the mismatch message and sends nothing.
 */
public void cambialo(){
	// Verifica pass anterior
			
			if (Password.equals(PassworAnterior.getText().toString())) {
				//Valida que la nueva no este vacia
				if (!PassworNuevo.getText().toString().equals("")) { 

					if (!PassworNuevo.getText().toString().equals(PasswordConfirma.getText().toString())) 
					{
						MsgBox("Las Contraseñas no coinciden !", 0, 0);
					
					}else{
						// The service gets the user, the current password as credentials, and the
						// new password, in that order, matching datos[0..2] in doInBackground.
						String[] d={Usuario,Password,PassworNuevo.getText().toString()};
						
						 
						 // The screen stays open while the task runs; its onPostExecute returns to
						 // the login once the service accepts the change.
						 new CambiaContrasena().execute(d);
						}
					
				}else{
					MsgBox("Capture la Nueva Contraseña",0,0);
					return; }
					}else{
						MsgBox("La Contraseña anterior no es correcta",0,0);
						return; }
	}

public class CambiaContrasena extends AsyncTask<String,Void,String[]>
{
	/**
	 * Runs on the UI thread before doInBackground, so the dialog is up before the network call
	 * starts.
	 */
	@Override
    public void onPreExecute(){
     prog.show();
     }
	
	@Override
    protected String[] doInBackground(String... datos){
    
        // If the call or the parsing throws, the code is "2" and the message says so.
        String[] value = new String[2];
       
        try {
	         String METODO_WS=CambiaPassword.this.getString(R.string.METODOWSCAMBIAPASSWORD);
	                  
	         String NAMESPACE_WS=CambiaPassword.this.getString(R.string.NAMESPACEWS);
	         
	         String URL_WS=CambiaPassword.this.getString(R.string.wsDir);
			             
	         String ACTION_SOAP=CambiaPassword.this.getString(R.string.ACTIONSOAPCAMBIAPASSWORD);
			        
	         // Method, namespace, URL and SOAP action all come from string resources, so the
	         // endpoint is set there, not here.
	         SoapObject soapObject = new SoapObject(NAMESPACE_WS, METODO_WS);

		     soapObject.addProperty("Usuario", datos[0]);
		     soapObject.addProperty("Password", datos[1]);
			 soapObject.addProperty("NuevoPassword", datos[2]);
					      
			SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
						    
			// dotNet makes ksoap2 serialize the call in the form a .NET SOAP service expects.
			sobre.dotNet = true;
						       
			sobre.setOutputSoapObject(soapObject);
						           						             						         
			// A TIMEOUT resource that is not an integer throws here and ends in the "2" failure
			// result.
			int Time=Integer.parseInt(CambiaPassword.this.getString(R.string.TIMEOUT));
			
					          
			HttpTransportSE  transporte = new HttpTransportSE(URL_WS,Time);
					            
			transporte.call(ACTION_SOAP, sobre);
					            
			SoapObject resultado;
					          
			resultado = (SoapObject) sobre.getResponse(); 
					          
			String res= resultado.toString();
					          
			// The reply is read as text: for "anyType{Codigo=000; Mensaje=OK; }", codigo is what
			// lies between "Codigo=" and the next ";" ("000"), and mensaje, found the same way, is
			// "OK".
			int x = res.indexOf("Codigo=");		         
					            
			String codigo=res.substring(x + "Codigo=".length(), res.indexOf(";", x + "Codigo=".length()));		          
					          
			x = res.indexOf("Mensaje=");					           
					            
			String mensaje=res.substring(x + "Mensaje=".length(), res.indexOf(";", x + "Mensaje=".length()));
					         
			value[0] = codigo;
			
			value[1] = mensaje;
						          
        } catch (Exception e) {
        	value[0] = "2";
        	value[1] = CambiaPassword.this.getString(R.string.comFalla);
        }
        
        return value;
    }
       
    @Override
    
    public void onPostExecute(String[] d){
    	                  
            prog.dismiss();
            
            // The service's message (or the failure text) is shown for every outcome, success or
            // not.
            MsgBox(d[1], 0, 0);
            
            // Only a "000" answer stores the new password and goes back to the login.
            if ("000".equals(d[0])) {
            	// The stored password is updated before leaving, so it holds the value the service
            	// accepted.
            	Password = PassworNuevo.getText().toString();
            	Intent intent = new Intent(CambiaPassword.this, MainActivity.class);
            	startActivity(intent);
            	finish();
            }
            
            // The fields are cleared in every case, so a failed attempt must be typed again from
            // scratch.
            PassworAnterior.setText("");
        	PassworNuevo.setText("");
        	PasswordConfirma.setText("");
    		
    } 
    
    /**
     * Same toast as the activity's MsgBox; inside the task this one hides the outer one and
     * reaches the activity's context and views through the enclosing instance.
     */
    private void MsgBox(String Mensaje, int x, int y) {
    	try
    	{
    	Toast toast = new Toast(getApplicationContext());
    	LayoutInflater inflater = getLayoutInflater();
    	
    	View layout = inflater.inflate
    			(R.layout.toast,
    				(ViewGroup) findViewById(R.id.layoutToast));
    	
    	TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
    	txtMsg.setText(Mensaje);
    	
    	toast.setDuration(Toast.LENGTH_LONG);
    	toast.setView(layout);
    	
    	toast.setGravity(Gravity.CENTER , x, y);
    	
    	toast.show();
    	}
    	catch (Exception e) {
    		
    	}
    	}
		}
}
