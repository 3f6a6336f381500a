/*
 * Displays the ticket text and folio of a finished recharge, both read from the starting intent's
 * extras. Tapping the button plays an animation, and when it ends this screen opens MenuOne and
 * closes itself. onCreate stores usr and pas in fields so that navegaHome can pass them on to
 * MenuOne.
 */
package com.eltevan.recargas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the ticket of a completed recharge, as Recargas passes it in the extras "tic" and "fol".
 * The button returns to MenuOne with the credentials.
 */
public class Ticket extends ActionBarActivity {

	Bundle bundle;
	TextView ticket;
	TextView folio;
	Button home;
	
	//Referencia Login
	String usr;
	String pas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		
		// Instancia de controles
		ticket = (TextView)findViewById(R.id.textView1);
		folio = (TextView)findViewById(R.id.textView2);
		home = (Button)findViewById(R.id.button1);
		
		// The same extras carry the login credentials and the ticket. The folio extra is shown
		// behind a prefix, so folio 1001 reads "Folio: 1001".
		bundle = getIntent().getExtras();
		usr = bundle.getString("usr");
		pas = bundle.getString("pas");
		
		ticket.setText(bundle.getString("tic"));
		folio.setText("Folio: " + bundle.getString("fol"));
		
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Animation anim = AnimationUtils.loadAnimation(Ticket.this, R.anim.animacion);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Navigating here rather than in onClick lets the animation finish before
						// the activity goes away.
						navegaHome();
					}
				});
				
				v.startAnimation(anim);
			}
		});
	}
	
	private void navegaHome() {
		
		try{
				
				// This local Bundle hides the field of the same name. Only usr and pas go forward;
				// the ticket extras are dropped.
				Bundle bundle = new Bundle();
		        bundle.putString("usr", usr);
		        bundle.putString("pas", pas);
		        
		        Intent intent = new Intent(this, MenuOne.class);
		        intent.putExtras(bundle);
				startActivity(intent);
				// finish() removes the ticket from the back stack, so Back from MenuOne does not
				// return to it.
				finish();
		
		} catch (Exception ex) {
		}
	}
}
