/*
 * Main menu screen shown after login: it takes the user name and password from the launching
 * intent, shows the account balance and offers buttons for top-ups, reports, password change,
 * deposit reporting and the last top-up. On creation it checks connectivity and starts two
 * background SOAP calls, one for the balance and one that decides whether the deposit-report
 * button is visible. Every button first plays the same animation and only acts when it ends,
 * usually opening another screen with the credentials and closing this one. The three AsyncTask
 * classes share the progress dialog and read each reply by cutting "Key=value;" pairs out of the
 * response's text form.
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

/**
 * Keeps the credentials in fields so each later screen and SOAP call can be given the same pair
 * without asking the user again.
 */
public class MenuOne extends ActionBarActivity {

    /**
     * Bound to the layout's buttons in onCreate. The "reportar" button is also shown or hidden by
     * getPuedeReportarAsync.
     */
    Button recargas, reportes, cambiapassword, ultima, reportar, home;
    TextView saldo;
    Bundle bundle;
    /**
     * Read once from the launching intent's extras and reused for every request and every screen
     * this menu opens.
     */
    String usr, pas;
    /**
     * One dialog serves all three background tasks: each task shows it before it starts and
     * dismisses it when it finishes.
     */
    ProgressDialog dialogo;

    /**
     * Static, so the time of the last back press is kept across instances of this screen for as
     * long as the process lives.
     */
    private static long back_pressed;
    @Override
    public void onBackPressed() {
        // Leaves only when the previous press was less than 2000 ms ago. For example, a press at
        // t=10000 shows the toast; a second press at t=11500 passes because 10000+2000 > 11500.
        // The first press ever compares against 0, so it never exits.
        if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
        else Toast.makeText(getBaseContext(), "Presione de Nuevo para salir!", Toast.LENGTH_SHORT).show();
        // Recorded on every press, including the one that exits, so the next window starts from
        // the latest press.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_one);

        recargas = (Button)findViewById(R.id.button1);
        reportes = (Button)findViewById(R.id.button2);
        cambiapassword = (Button)findViewById(R.id.button6);
        ultima = (Button)findViewById(R.id.button3);
        reportar = (Button)findViewById(R.id.button4);
        saldo = (TextView)findViewById(R.id.textView1);
        home = (Button)findViewById(R.id.button5);

        dialogo = new ProgressDialog(this);
        dialogo.setMessage("Espere...");
        dialogo.setTitle(this.getString(R.string.recuperandoInfo));
        dialogo.setCancelable(false);

        // Expects the launching intent to carry extras with "usr" and "pas". Without extras the
        // bundle is null and the following reads throw.
        bundle = getIntent().getExtras();
        usr = bundle.getString("usr");
        pas = bundle.getString("pas");

        // The order matters: each task's doInBackground reads the user as datos[0] and the
        // password as datos[1].
        String[] d={usr,pas};

        // If no network is reported, neither call is made: the balance text keeps its layout
        // default and the report button keeps its layout visibility.
        if (verificaConexion(this)) {
            new getSaldoAsync().execute(d);
            new getPuedeReportarAsync().execute(d);
        } else {
            MsgBox(getString(R.string.conNeed),0,0);
        }

        // Each button follows the same pattern: a fresh animation is loaded on every tap and the
        // action runs in onAnimationEnd, so navigation waits until the tapped view finishes
        // animating.
        home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Closes only this menu, returning to whatever activity is below it on the
                        // back stack.
                        finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim);
            }
        });

        recargas.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                    anim.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            navegaRecargas();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    v.startAnimation(anim);
                }
            });

        reportar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        navegaReportar();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim);
            }
        });

        reportes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        navegaReporte();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim);
            }
        });

        ultima.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        getUltima();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim);
            }
        });

        cambiapassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation anim = AnimationUtils.loadAnimation(MenuOne.this, R.anim.animacion);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        navegaCambiaPassword();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim);
            }
        });
    }

    /**
     * Opens the carrier selection screen and passes the same "usr" and "pas" keys this screen
     * received. The same shape is used by the other navigation methods. Any exception during the
     * switch is swallowed and the user stays here.
     */
    private void navegaRecargas(){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("usr", usr);
            bundle.putString("pas", pas);
            Intent intent = new Intent(MenuOne.this, Carriers.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing after startActivity takes the menu off the back stack, so going back from
            // the next screen does not return to it.
            finish();
        } catch (Exception ex) {

        }
    }

    private void navegaCambiaPassword(){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("usr", usr);
            bundle.putString("pas", pas);
            Intent intent = new Intent(MenuOne.this, CambiaPassword.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception ex) {

        }
    }

    private void navegaReportar(){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("usr", usr);
            bundle.putString("pas", pas);
            Intent intent = new Intent(MenuOne.this, ReportaDeposito.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception ex) {

        }
    }

    private void navegaReporte(){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("usr", usr);
            bundle.putString("pas", pas);
            Intent intent = new Intent(MenuOne.this, Reporte.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception ex) {

        }
    }

    /**
     * Re-checks connectivity on every tap rather than relying on the check made in onCreate,
     * because the network may have dropped since.
     */
    private void getUltima() //Consulta la última recarga del usuario
    {
        if (verificaConexion(this)) {
            String[] d = { usr, pas};
            new getUltimaAsync().execute(d);
        } else {
            MsgBox(getString(R.string.conNeed),0,0);
        }
    }

    /**
     * Returns true without inflating a menu resource, so the options menu gets no items of its
     * own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            // The settings item is consumed here with no action. Other items fall through to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes through the connectivity service's list of networks and returns true if any of the
     * first two entries is CONNECTED. A list with no entries gives false, and so does a connected
     * network in third place or later.
     */
    public boolean verificaConexion(Context ctx) {
        boolean bConectado = false;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No sólo wifi, también GPRS
        NetworkInfo[] redes = connec.getAllNetworkInfo();
        // este bucle debería no ser tan ñapa
        for (int i = 0; i < 2 && i < redes.length; i++) {
            // ¿Tenemos conexión? ponemos a true
            if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                // No break, so later entries are still looked at, but once the result is true it
                // stays true.
                bConectado = true;
            }
        }
        return bConectado;
    }

    /**
     * Shows a long toast built from the custom toast layout with the message placed in its text
     * view. The x and y values are offsets from the centre, and every call in this class passes 0,
     * 0. Any inflation or display error is swallowed, so the message is simply not shown.
     */
    private void MsgBox(String Mensaje, int x, int y){
        try{
            Toast toast = new Toast(getApplicationContext());
            LayoutInflater inflater = getLayoutInflater();
            // The layoutToast view is looked up in this activity's layout and passed as the parent
            // for inflation.
            View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.layoutToast));
            TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
            txtMsg.setText(Mensaje);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.setGravity(Gravity.CENTER, x, y);
            toast.show();
        }catch(Exception error){

        }
    }

    /**
     * Asks the web service whether this user may report deposits. Only the code in slot 0 is used
     * afterwards, to set the visibility of the report button.
     */
    public class getPuedeReportarAsync extends AsyncTask<String, Void, String[]> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work, so the shared dialog is on screen
            // for the whole call.
            dialogo.show();
        }

        @Override
        protected String[] doInBackground(String... datos) {
            String[] value = new String[3];
            String stack = "";

            try {
                String url = getString(R.string.wsDir);
                String namespace = getString(R.string.NAMESPACEWS);
                String metodo = getString(R.string.METODOWSPUEDEREPO);
                String accionSoap = getString(R.string.ACTIONSOAPPUEDEREPO);


                SoapObject request = new SoapObject(namespace, metodo);
                request.addProperty("Usuario", datos[0]);
                request.addProperty("Password", datos[1]);

                // SOAP 1.2 envelope. dotNet=true tells ksoap2 to serialize the request the way
                // .NET-style services expect. The service address, namespace, method and action
                // all come from string resources.
                SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                sobre.dotNet = true;
                sobre.setOutputSoapObject(request);
                // The TIMEOUT resource must hold a plain integer. A non-numeric value throws
                // NumberFormatException, which ends in the generic error branch with code "2".
                int time = Integer.parseInt(getString(R.string.TIMEOUT));
                HttpTransportSE transporte = new HttpTransportSE(url,time);
                transporte.call(accionSoap, sobre);
                SoapObject resultado = (SoapObject) sobre.getResponse();
                String res = resultado.toString();
                // Each value is the text between "Key=" and the next ";" in the response's
                // toString form. For example "Codigo=000; Mensaje=OK;" gives codigo "000" (start
                // just past the 7-character "Codigo=") and mensaje "OK". Any exception raised
                // while cutting ends in the generic branch below.
                String codigo = res.substring(res.indexOf("Codigo=") + 7, res.indexOf(";", res.indexOf("Codigo=") + 7));
                String mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));

                Log.d("codigo", codigo);
                Log.d("mensaje", mensaje);

                value[0] = codigo;
                value[1] = mensaje;

            } catch (SocketTimeoutException soe) {
                Log.d("Entro a socket time", "e.e");
                // The error codes are "1" for a timeout and "2" for any other failure, neither of
                // which matches the success code "000". Index 2 is set to "-1" or "-2".
                value[0] = "1";
                value[1] = soe.getMessage();
                value[2] = "-1";
                Log.d("Causa", soe.toString());
            } catch (Exception ex) {
                for (int x = 0; x < ex.getStackTrace().length; x++) {
                    stack += ex.getStackTrace()[x].toString() + "\n";
                }
                Log.d("Causa", ex.toString());
                Log.d("Trace", ex.getStackTrace().toString());
                value[0] = "2";
                value[1] = ex.getMessage();
                value[2] = "-2";
            }
            return value;
        }

        @Override
        public void onPostExecute(String[] d) {
            try {
                //cerrar el cuadro de progreso
                dialogo.dismiss();

                // Only the exact code "000" shows the button. Any other code, including the "1"
                // and "2" error codes set above, hides it with GONE, so it takes up no space in
                // the layout.
                if (d[0].equals("000")) {
                    reportar.setVisibility(View.VISIBLE);
                }else {
                   reportar.setVisibility(View.GONE);
                }
            } catch (Exception preEx) {
                Log.d("Error preEx WSlogin", preEx.getMessage());
                preEx.printStackTrace();
            }
        }
    }

    /**
     * Fetches the user's last top-up and shows it in a custom toast. Success fills eight slots
     * from the reply; the error branches fill only slots 0 to 2.
     */
    public class getUltimaAsync extends AsyncTask<String, Void, String[]> {

        @Override
        public void onPreExecute() {
            dialogo.show();
        }

        @Override
        protected String[] doInBackground(String... datos) {
            // Slots: 0 code, 1 phone, 2 carrier, 3 amount, 4 folio, 5 cause, 6 message, 7 service
            // message.
            String[] value = new String[8];
            String stack = "";

            try {
                String url = getString(R.string.wsDir);
                String namespace = getString(R.string.NAMESPACEWS);
                String metodo = getString(R.string.METODOWSULTIMO);
                String accionSoap = getString(R.string.ACTIONSOAPULTIMO);


                SoapObject request = new SoapObject(namespace, metodo);
                request.addProperty("Usuario", datos[0]);
                request.addProperty("Password", datos[1]);

                SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                sobre.dotNet = true;
                sobre.setOutputSoapObject(request);
                int time = Integer.parseInt(getString(R.string.TIMEOUT));
                HttpTransportSE transporte = new HttpTransportSE(url,time);
                transporte.call(accionSoap, sobre);
                String res =  ((SoapObject)sobre.getResponse()).toString();

                // Same cut-between-key-and-semicolon parsing. Each key's offset is its own length:
                // "Telefono=" is 9 characters and "MensajeWS=" is 10. "Mensaje=" is searched for
                // separately; its first match could fall inside "MensajeWS=", depending on the
                // order in which the reply lists its fields.
                String Codigo = res.substring(res.indexOf("Codigo=") + 7, res.indexOf(";", res.indexOf("Codigo=") + 7));
                String Telefono = res.substring(res.indexOf("Telefono=") + 9, res.indexOf(";", res.indexOf("Telefono=") + 9));
                String Carrier = res.substring(res.indexOf("Carrier=") + 8, res.indexOf(";", res.indexOf("Carrier=") + 8));
                String Monto = res.substring(res.indexOf("Monto=") + 6, res.indexOf(";", res.indexOf("Monto=") + 6));
                String Folio = res.substring(res.indexOf("Folio=") + 6, res.indexOf(";", res.indexOf("Folio=") + 6));
                String Causa = res.substring(res.indexOf("Causa=") + 6, res.indexOf(";", res.indexOf("Causa=") + 6));
                String Mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));
                String MensajeWS = res.substring(res.indexOf("MensajeWS=") + 10, res.indexOf(";", res.indexOf("MensajeWS=") + 10));


                value[0] = Codigo;
                value[1] = Telefono;
                value[2] = Carrier;
                value[3] = Monto;
                value[4] = Folio;
                value[5] = Causa;
                value[6] = Mensaje;
                value[7] = MensajeWS;

            } catch (SocketTimeoutException soe) {
                Log.d("Entro a socket time", "e.e");
                value[0] = "1";
                value[1] = soe.getMessage();
                value[2] = "-1";
                Log.d("Causa", soe.toString());
            } catch (Exception ex) {
                for (int x = 0; x < ex.getStackTrace().length; x++) {
                    stack += ex.getStackTrace()[x].toString() + "\n";
                }
                Log.d("Causa", ex.toString());
                Log.d("Trace", ex.getStackTrace().toString());
                value[0] = "2";
                value[1] = ex.getMessage();
                value[2] = "-2";
            }
            return value;
        }

        @Override
        public void onPostExecute(String[] d) {
            try {
                //cerrar el cuadro de progreso
                dialogo.dismiss();


                // For this call either "000" or "00" counts as success.
                if (d[0].equals("000") || d[0].equals("00")) {
                    // Shows phone, carrier, amount and service message on separate lines. For
                    // example, slots "5512345678", "CarrierX", "50" and "OK" give four lines in
                    // that order. Folio, cause and slot 6 are parsed but not shown.
                    String s = d[1] + "\n" + d[2]+ "\n" + d[3]+ "\n" + d[7];
                    MsgBox(s, 0, 0);
                }else {
                    // When the result is not a success, only index 7 is shown. The error paths
                    // fill only indexes 0 to 2, so they show a message of their own instead.
                    MsgBox(d[7] != null ? d[7] : getString(R.string.comFalla), 0, 0);
                }
            } catch (Exception preEx) {
                Log.d("Error preEx WSlogin", preEx.getMessage());
                preEx.printStackTrace();
            }
        }
    }

    /**
     * Fetches the account balance and writes it into the saldo text view as the message, a space,
     * "$" and the amount.
     */
    public class getSaldoAsync extends AsyncTask<String, Void, String[]> {

        @Override
        public void onPreExecute() {
            dialogo.show();
        }

        @Override
        protected String[] doInBackground(String... datos) {
            // Slot 0 code, slot 1 message, slot 2 balance. The error branches put the exception
            // message in slot 1 and "-1" or "-2" in slot 2.
            String[] value = new String[3];
            String stack = "";

            try {
                String url = getString(R.string.wsDir);
                String namespace = getString(R.string.NAMESPACEWS);
                String metodo = getString(R.string.METODOWSSALDO);
                String accionSoap = getString(R.string.ACTIONSOAPSALDO);


                SoapObject request = new SoapObject(namespace, metodo);
                request.addProperty("Usuario", datos[0]);
                request.addProperty("Password", datos[1]);

                SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                sobre.dotNet = true;
                sobre.setOutputSoapObject(request);
                int time = Integer.parseInt(getString(R.string.TIMEOUT));
                HttpTransportSE transporte = new HttpTransportSE(url,time);
                transporte.call(accionSoap, sobre);
                SoapObject resultado = (SoapObject) sobre.getResponse();
                String res = resultado.toString();
                String codigo = res.substring(res.indexOf("Codigo=") + 7, res.indexOf(";", res.indexOf("Codigo=") + 7));
                String mensaje = res.substring(res.indexOf("Mensaje=") + 8, res.indexOf(";", res.indexOf("Mensaje=") + 8));
                // The balance sits in a nested object, so the search key includes its text form.
                // "Saldo=anyType{Saldo=" is 20 characters, and the value runs from there to the
                // next ";". For example "Saldo=anyType{Saldo=150.00; }" gives "150.00".
                String saldo = res.substring(res.indexOf("Saldo=anyType{Saldo=") + 20, res.indexOf(";", res.indexOf("Saldo=anyType{Saldo=") + 20));

                Log.d("codigo", codigo);
                Log.d("mensaje", mensaje);
                Log.d("saldo", saldo);

                value[0] = codigo;
                value[1] = mensaje;
                value[2] = saldo;

            } catch (SocketTimeoutException soe) {
                Log.d("Entro a socket time", "e.e");
                value[0] = "1";
                value[1] = soe.getMessage();
                value[2] = "-1";
                Log.d("Causa", soe.toString());
            } catch (Exception ex) {
                for (int x = 0; x < ex.getStackTrace().length; x++) {
                    stack += ex.getStackTrace()[x].toString() + "\n";
                }
                Log.d("Causa", ex.toString());
                Log.d("Trace", ex.getStackTrace().toString());
                value[0] = "2";
                value[1] = ex.getMessage();
                value[2] = "-2";
            }
            return value;
        }

        @Override
        public void onPostExecute(String[] d) {
            try {
                //cerrar el cuadro de progreso
                dialogo.dismiss();

                // Both branches write the same text. On a timeout this shows the exception message
                // followed by " $-1"; on another failure it shows " $-2".
                if (d[0].equals("000")) {
                    saldo.setText(d[1] + " $" + d[2]);
                }else {
                    saldo.setText(d[1] + " $" + d[2]);
                }
            } catch (Exception preEx) {
                Log.d("Error preEx WSlogin", preEx.getMessage());
                preEx.printStackTrace();
            }
        }
    }

}
