/*
 * Shows a menu of carrier buttons and lets the user pick one to start a top-up in Recargas.
 * onCreate wires every button, reads the user and password from the intent, and, if a network is
 * connected, starts getCarriersAsync. That task asks a SOAP service for the user's carriers and,
 * on code "000", makes visible each button whose carrier name appears anywhere in the raw reply
 * text, or closes the screen on any other code. Each button press plays an animation and only acts
 * when it ends; the Home button goes to MenuOne and the carrier buttons go to Recargas with a
 * numeric carrier code.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Carriers extends ActionBarActivity{
	/**
	 * Nothing in this class hides a button: the task only switches matching ones to VISIBLE, so
	 * their starting visibility is whatever the layout sets.
	 */
	Button telcel,movistar,nextel,iusacell,unefon,home,virgin,cierto,maztiempo;
	Bundle bundle;
	ProgressDialog dialogo;
	/**
	 * Credentials from the intent; they are sent to the service and passed on to the next screen
	 * by both navigation methods.
	 */
	String usr,pas;
	/**
	 * Empty on purpose: the back key does nothing, so leaving goes through the Home or carrier
	 * buttons.
	 */
	@Override
	public void onBackPressed() { }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carriers);

		dialogo= new ProgressDialog(this);		
		dialogo.setMessage("Espere...");		
		dialogo.setTitle(getString(R.string.recuperandoInfo));		
		// Not cancelable; shown by the task before the request and dismissed first thing in
		// onPostExecute.
		dialogo.setCancelable(false);
		
		telcel=(Button)findViewById(R.id.button1);
		movistar=(Button)findViewById(R.id.button2);
		nextel=(Button)findViewById(R.id.button3);
		iusacell=(Button)findViewById(R.id.button4);
		unefon=(Button)findViewById(R.id.button5);
		home=(Button)findViewById(R.id.button6);
		virgin=(Button)findViewById(R.id.button7);
		maztiempo=(Button)findViewById(R.id.button8);
		cierto=(Button)findViewById(R.id.button9);
		
		// Like the carrier buttons, the action waits for onAnimationEnd so the press animation
		// plays fully before the activity is left.
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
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
		
		
		// Every carrier button follows this pattern with its own fixed code: telcel 1, iusacell 2,
		// movistar 3, nextel 4, unefon 6, maztiempo 7, virgin 8, cierto 9; no button uses 5.
		telcel.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) { }
				public void onAnimationEnd(Animation animation) {
				navegaRecarga(1);
				}
				
				public void onAnimationRepeat(Animation animation) { }
				});
				v.startAnimation(anim);
			}
		});
		
		iusacell.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						navegaRecarga(2);
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
				v.startAnimation(anim);
			}
		});
		
		movistar.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this,R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						navegaRecarga(3);
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
				v.startAnimation(anim);
			}
		});
		
		nextel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					navegaRecarga(4);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				});
				v.startAnimation(anim);
			}
		});

		unefon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				navegaRecarga(6);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				});
				v.startAnimation(anim);
			}
		});	
		
		virgin.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				navegaRecarga(8);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				});
				v.startAnimation(anim);
			}
		});
		
		maztiempo.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				navegaRecarga(7);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				});
				v.startAnimation(anim);
			}
		});
		
		cierto.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(Carriers.this, R.anim.animacion); 
				anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				navegaRecarga(9);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				});
				v.startAnimation(anim);
			}
		});
		
		// usr and pas are read after the listeners are set, which is fine because no click can be
		// handled before onCreate returns. With no extras, bundle is null and the next line
		// throws.
		bundle=getIntent().getExtras();
		usr=bundle.getString("usr");
		pas=bundle.getString("pas");
		
		String data[]={usr,pas};
		
		// Without a connection the task never runs: only a message is shown, and the buttons keep
		// their layout visibility.
		if (verificaConexion(this)) {
			new getCarriersAsync().execute(data);
		}
		else{
			MsgBox(getString(R.string.conNeed), 0, 0);
		}
	}
	
	/**
	 * Opens MenuOne with only the credentials; exceptions are swallowed, leaving this screen open
	 * if the start fails.
	 */
	private void navegaHome(){
	   	try {
			Bundle bundle = new Bundle();
			bundle.putString("usr", usr);
			bundle.putString("pas", pas);
			finish();
			Intent intent = new Intent(this, MenuOne.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}catch (Exception e) { 
			
		}
	}
	
	/**
	 * Passes the credentials plus the code as the int extra "car", the same key CambiaPassword
	 * reads with getInt. finish() only schedules the close, so startActivity still runs from this
	 * activity.
	 */
	private void navegaRecarga(int carrier){
		try {
			Bundle bundle = new Bundle();
			bundle.putString("usr", usr);
			bundle.putString("pas", pas);
			bundle.putInt("car", carrier);
			Intent intent = new Intent(this, Recargas.class);
			finish();
			intent.putExtras(bundle);	
			this.startActivity(intent);
		}catch (Exception e) { 
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.carriers, menu);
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
	
	public class getCarriersAsync extends AsyncTask<String,Void,String[]>
	{
		@Override
		public void onPreExecute(){
			dialogo.show();
		}
		
		@Override
		protected String[] doInBackground(String... datos){
			// Slot 0 is the result code, slot 1 the message, slot 2 the whole reply text, which
			// onPostExecute searches for carrier names.
			String value[] = new String[3];
			String stack="";
			
			try {
				String URL_WS=Carriers.this.getString(R.string.wsDir);
				String NAMESPACE_WS=Carriers.this.getString(R.string.NAMESPACEWS);
				String METODO_WS=Carriers.this.getString(R.string.METODOWSGETCARRIER);
				String ACTION_SOAP=Carriers.this.getString(R.string.ACTIONSOAPGETCARRIER);
				
				SoapObject soapObject = new SoapObject(NAMESPACE_WS, METODO_WS);

				soapObject.addProperty("Usuario", datos[0]);
				soapObject.addProperty("Password", datos[1]);		      
					      
				SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);	      
				sobre.dotNet = true;
				sobre.setOutputSoapObject(soapObject);
									           						             						         
				// A non-numeric TIMEOUT resource throws here and is handled by the general catch
				// below as code "2".
				int Time=Integer.parseInt(Carriers.this.getString(R.string.TIMEOUT));
						          
				HttpTransportSE  transporte = new HttpTransportSE(URL_WS,Time);
						            
				transporte.call(ACTION_SOAP, sobre);
						            
				SoapObject resultado = (SoapObject) sobre.getResponse();			          
						          
				String res= resultado.toString();
						          
				// Same text parsing as the password change: in "anyType{Codigo=000; Mensaje=OK;
				// ...}" codigo is "000" and mensaje is "OK", each taken up to the next ";".
				int i = res.indexOf("Codigo=");		          
				String codigo=res.substring(i + "Codigo=".length(), res.indexOf(";", i + "Codigo=".length()));		          
				i = res.indexOf("Mensaje=");		           
				String mensaje=res.substring(i + "Mensaje=".length(), res.indexOf(";", i + "Mensaje=".length()));
				Log.d("codigo", codigo);
				Log.d("mensaje", mensaje);
				value[0] = codigo;
				value[1] = mensaje;
				value[2] = res;				
							          
        	} catch(SocketTimeoutException soe){        		
        		Log.d("Entro a socket time", "e.e");        		
    			value[0] = "1";                    	
                value[1]= soe.getMessage();
                value[2]= "-1";
                Log.d("Causa", soe.toString());
        	}catch (Exception ex) {
        		 for (int x=0;x<ex.getStackTrace().length;x++){
        		      stack+=ex.getStackTrace()[x].toString()+"\n";
        		    }
        		Log.d("Causa", ex.toString());
			    Log.d("Trace", ex.getStackTrace().toString());
			    value[0] = "2";                    	
                value[1]= ex.getMessage();
                value[2]= "-2";
			}//end try catch
			return value;
		}       
		
		@Override
		public void onPostExecute(String[] d){                  
			try{
				dialogo.dismiss();
                // Searching the lowercased raw reply makes matching case-insensitive: a reply
                // containing "Telcel" and "MoviStar" shows the telcel and movistar buttons and no
                // others. A name found anywhere in the text counts, including inside the message.
                if (d[0].equals("000")) {
                	String r=d[2].toLowerCase();
                	
                	if(r.contains("telcel")){
                		telcel.setVisibility(View.VISIBLE);
                	}//if telcel
                	
                	// Both "movistar" and "movi star" spellings turn on the same button.
                	if(r.contains("movistar")||r.contains("movi star")){
                		movistar.setVisibility(View.VISIBLE);
                	}//if movi
                	
                	if(r.contains("nextel")){
                		nextel.setVisibility(View.VISIBLE);
                	}//if nextel
                	
                	if(r.contains("iusacell")){
                		iusacell.setVisibility(View.VISIBLE);
                	}//if iusacell
                	
                	if(r.contains("unefon")){
                		unefon.setVisibility(View.VISIBLE);
                	}//if unefon
                	
                	if(r.contains("virgin mobile")){
                		virgin.setVisibility(View.VISIBLE);
                	}//if virgin
                	
                	if(r.contains("maz tiempo")){
                		maztiempo.setVisibility(View.VISIBLE);
                	}//if maztiempo
                	
                	if(r.contains("cierto")){
                		cierto.setVisibility(View.VISIBLE);
                	}//if cierto                	
                	
                }//if codigo
                else{
                	// Any other code, including the timeout "1" and failure "2", closes this
                	// screen without showing the service's message.
                	Carriers.this.finish();
                }
			}catch(Exception ex){
				Log.d("Error preEx WSlogin", ex.getMessage());
				ex.printStackTrace();                	  
			}//try catch
		
		}//postExecute
	}
		
	/**
	 * Returns true as soon as either of the first two entries from getAllNetworkInfo is CONNECTED;
	 * with an empty array the loop never runs and the result is false.
	 */
	public boolean verificaConexion(Context ctx) {
    	boolean bConectado = false;
    	ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo[] redes = connec.getAllNetworkInfo();
    	// Revisa solo las dos primeras redes, si existen
    	for (int i = 0; i < 2 && i < redes.length; i++) {
    		if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
    			bConectado = true;
    		}//end if
    	}//end for
    	return bConectado;
    }//end verificaConexion
		
	/**
	 * Shows a long, centred custom toast with the given text; every caller passes 0, 0 as offsets,
	 * and any exception is swallowed, so the message may silently not appear.
	 */
	private void MsgBox(String Mensaje, int x, int y) {
    	try{
	    	Toast toast = new Toast(getApplicationContext());
	    	LayoutInflater inflater = getLayoutInflater();
	
	    	View layout = inflater.inflate(R.layout.toast,(ViewGroup) findViewById(R.id.layoutToast));
	    	
	    	TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
	    	txtMsg.setText(Mensaje);
	    	
	    	toast.setDuration(Toast.LENGTH_LONG);
	    	toast.setView(layout);
	    	toast.setGravity(Gravity.CENTER , x, y);
	    	toast.show();
    	}catch(Exception e){
    		
    	}
    }//end MsgBox
	
}//end Carriers
