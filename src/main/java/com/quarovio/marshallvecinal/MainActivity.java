/*
 * Login screen and equipo list. A login click starts LoginTask, which posts the user and password
 * to the login service and then, with the returned token, asks for the user's equipos. Back on the
 * main thread, the task fills the list, stores idusuario in the default preferences and subscribes
 * one push topic per chipID. Tapping an equipo opens EstadoActivity with the token, idusuario and
 * that equipo's id, name and chipID. An "idequipo" extra from a notification intent waits in
 * idequipoNotificado until the list holds that equipo. mostrar keeps exactly one of the login
 * form, progress view and list visible.
 */
package com.quarovio.marshallvecinal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Session token from the last successful login, handed to EstadoActivity; it is null before
     * login and after logout.
     */
    private String mToken;
    private String idusuario;
    /**
     * Equipo id from a tapped notification that is still waiting to be opened;
     * abrirEquipoNotificado clears it once a listed equipo matches.
     */
    private String idequipoNotificado;

    /**
     * Kept parallel to mAdapter: both are appended in the same order in onPostExecute, so a list
     * position is also an index here, which onItemClick relies on.
     */
    private final ArrayList<Equipo> mEquipos = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    /**
     * Non-null while a login is running; loginClicked ignores further clicks until onPostExecute
     * sets it back to null.
     */
    private LoginTask mAuthTask = null;

    private View mLoginFormView;
    private View mEquiposFormView;
    private View mProgressView;
    private EditText mUsuarioView;
    private EditText mClaveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        Utils.checkNotificationChannels(this);

        mLoginFormView = findViewById(R.id.login_form);
        mEquiposFormView = findViewById(R.id.equipos_form);
        mProgressView = findViewById(R.id.login_progress);
        mUsuarioView = findViewById(R.id.usuario);
        mClaveView = findViewById(R.id.clave);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.lista);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                abrirEquipo(mEquipos.get(position));
            }
        });

        // At launch the list is still empty, so the id is only kept; onPostExecute opens it after
        // the next successful login.
        idequipoNotificado = getIntent().getStringExtra("idequipo");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // una notificación tocada: abrir su equipo cuando esté en la lista
        idequipoNotificado = intent.getStringExtra("idequipo");
        // If the list is already loaded the equipo opens at once; otherwise it stays pending until
        // a login fills the list.
        abrirEquipoNotificado();
    }

    private void abrirEquipoNotificado() {
        for (Equipo equipo : mEquipos) {
            // Compared as text because the extra is a String; with no pending id, equals(null) is
            // false and nothing opens.
            if (String.valueOf(equipo.getId()).equals(idequipoNotificado)) {
                // Cleared before opening, so a later login that reloads the list does not open the
                // same equipo again.
                idequipoNotificado = null;
                abrirEquipo(equipo);
                return;
            }
        }
    }

    private void abrirEquipo(Equipo equipo) {
        Intent intent = new Intent(this, EstadoActivity.class);
        intent.putExtra("idequipo", String.valueOf(equipo.getId()));
        intent.putExtra("token", mToken);
        intent.putExtra("equipo", equipo.getUsuario());
        intent.putExtra("idusuario", idusuario);
        intent.putExtra("chipID", equipo.getChipID());
        startActivity(intent);
    }

    public void loginClicked(View view) {
        if (mAuthTask != null) return;
        mostrar(mProgressView);
        mAuthTask = new LoginTask(mUsuarioView.getText().toString(), mClaveView.getText().toString());
        mAuthTask.execute((Void) null);
    }

    public void logoutClicked(View view) {
        for (Equipo equipo : mEquipos) {
            // Topics have to be dropped before the list is cleared, because mEquipos is the only
            // place the chipIDs are kept.
            Utils.FCMUnsubscribe(equipo.getChipID());
        }
        mEquipos.clear();
        mAdapter.clear();
        mToken = null;
        idusuario = null;
        // Undoes the putString done in onPostExecute, so no idusuario remains stored once logged
        // out.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("idusuario").apply();
        mClaveView.setText("");
        mostrar(mLoginFormView);
    }

    public void configClicked(View view) {
        startActivity(new Intent(this, ConfiguracionActivity.class));
    }

    private void mostrar(View vista) {
        mLoginFormView.setVisibility(vista == mLoginFormView ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(vista == mProgressView ? View.VISIBLE : View.GONE);
        mEquiposFormView.setVisibility(vista == mEquiposFormView ? View.VISIBLE : View.GONE);
    }

    // envía un pedido JSON por POST; devuelve la respuesta del servidor o lanza su errorMsg
    private static JSONObject enviar(String direccion, JSONObject datos) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(direccion).openConnection();
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestMethod("POST");
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        os.write(datos.toString().getBytes("UTF-8"));
        os.close();

        // Only 200 counts as success; for any other status the body is read from the error stream
        // and turned into an exception.
        boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        BufferedReader in = new BufferedReader(new InputStreamReader(ok ? conn.getInputStream() : conn.getErrorStream(), "UTF-8"));
        StringBuilder response = new StringBuilder();
        String l;
        // readLine drops line breaks, which does not change the JSON being parsed.
        while ((l = in.readLine()) != null) {
            response.append(l);
        }
        in.close();
        if (ok) {
            return new JSONObject(response.toString());
        }
        String error;
        try {
            // Expects an error body shaped like {"data":{"errorMsg":"Usuario o clave
            // incorrectos"}}, in which case that text becomes the exception message shown in the
            // login toast. A body that is not in this shape is used as the message as it is.
            error = new JSONObject(response.toString()).getJSONObject("data").getString("errorMsg");
        } catch (Exception ex) {
            error = response.toString();
        }
        throw new Exception(error);
    }

    /**
     * Makes both HTTP calls off the main thread and gathers the results in its own fields. Only
     * onPostExecute, on the main thread, copies them into the activity, so a half-loaded list is
     * never shown.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUsuario;
        private final String mClave;
        private String mError = "";
        private String mNuevoToken;
        private String mNuevoIdusuario;
        private final ArrayList<Equipo> mLista = new ArrayList<>();

        LoginTask(String usuario, String clave) {
            mUsuario = usuario;
            mClave = clave;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Login has to come first: the listing call needs the token from its reply.
                JSONObject login = enviar(Utils.loginServiceURL, new JSONObject().put("usuario", mUsuario).put("clave", mClave));
                mNuevoToken = login.getString("token");
                mNuevoIdusuario = login.getString("idusuario");

                JSONArray equipos = enviar(Utils.listadoEquiposServiceURL, new JSONObject().put("token", mNuevoToken)).getJSONArray("equipos");
                for (int i = 0; i < equipos.length(); i++) {
                    JSONObject item = equipos.getJSONObject(i);
                    Equipo equipo = new Equipo();
                    equipo.setId(item.getInt("id"));
                    equipo.setUsuario(item.getString("usuario"));
                    equipo.setChipID(item.getString("chipID"));
                    equipo.setIdUsuario(item.getInt("idusuario"));
                    mLista.add(equipo);
                }
            } catch (Exception ex) {
                mError = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new login can be tried after either success or failure.
            mAuthTask = null;

            if (success) {
                mToken = mNuevoToken;
                idusuario = mNuevoIdusuario;
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("idusuario", idusuario).apply();
                for (Equipo equipo : mLista) {
                    mEquipos.add(equipo);
                    mAdapter.add(equipo.getUsuario());
                    // One push topic per equipo, keyed by its chipID; logoutClicked drops the same
                    // set.
                    Utils.FCMSubscribe(equipo.getChipID());
                }
                mostrar(mEquiposFormView);
                // The list is filled now, so an equipo from a notification that arrived before
                // login can be opened.
                abrirEquipoNotificado();
            } else {
                mostrar(mLoginFormView);
                Toast.makeText(MainActivity.this, mError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
