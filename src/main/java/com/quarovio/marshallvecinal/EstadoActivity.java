/*
 * Shows and controls the status of one device. On resume it fetches the full state with an HTTP
 * POST (CargarEstadoTask) and makes sure an MQTT client is connected and subscribed to the device
 * chip's topic. Pushed messages update the shared mEquipo, and mostrarEstado redraws the icons
 * from it. Tapping a button sends a toggle command through EjecutarComandoTask. The progress
 * view's visibility acts as a busy lock: after a successful command, a 15 s timer waits for the
 * MQTT update and reloads over HTTP if none arrives. MQTT connect and subscribe failures are
 * retried every 2 s.
 */
package com.quarovio.marshallvecinal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class EstadoActivity extends AppCompatActivity {

    /**
     * Together with mRunnable, holds the pending post-command timeout; showProgress cancels it, so
     * any state arrival or new load ends the wait.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Created on the first connect and reused for every later reconnect, because mqttConnect only
     * builds a client when this is null.
     */
    MqttAndroidClient mMqtt;

    private String mToken;
    private String idusuario;
    private String chipID;

    /**
     * Shared state written by the HTTP load and by MQTT messages; onBackPressed sets it to null,
     * which makes mqttCheck and mostrarEstado do nothing.
     */
    private Equipo mEquipo;
    private String idequipo;
    private String nombreEquipo;

    private CargarEstadoTask mLoadTask = null;
    private EjecutarComandoTask mExecuteTask = null;

    /**
     * Its visibility is read as a busy flag by updateClicked, ejecutarComando and the command
     * timeout, not only shown to the user.
     */
    private View mProgressView;

    private ImageButton mAlarmaView;
    private ImageButton mSospechosoView;
    private ImageButton mPanicView;
    private ImageButton mLuzView;
    private ImageView mBateriaView;
    private ImageView mWifiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_estado);

        Bundle extras = getIntent().getExtras();

        // idequipo must hold a decimal integer string, because Integer.parseInt below throws
        // otherwise.
        idequipo = extras.getString("idequipo");
        mToken = extras.getString("token");
        nombreEquipo = extras.getString("equipo");
        idusuario = extras.getString("idusuario");
        chipID = extras.getString("chipID");

        PreferenceManager.getDefaultSharedPreferences(this);

        mEquipo = new Equipo();
        mEquipo.setId(Integer.parseInt(idequipo));
        mEquipo.setUsuario(nombreEquipo);

        TextView textView = findViewById(R.id.equipo);
        textView.setText(nombreEquipo);

        mProgressView = findViewById(R.id.login_progress);

        mAlarmaView = findViewById(R.id.imgAlarma);
        // The tag records which state the icon currently shows; setImageDrawable only swaps the
        // image when the tag differs, so a first refresh with a false flag leaves the layout's
        // image in place.
        mAlarmaView.setTag(false);
        mAlarmaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command "1" targets this button, and the value is the opposite of the last known
                // state: alarm on sends "0", alarm off sends "1". Panic, suspicious and light
                // below use "2", "3" and "4" the same way.
                ejecutarComando("1", mEquipo.isAlarmaEncendida()?"0":"1");
            }
        });
        mPanicView = findViewById(R.id.imgPanico);
        mPanicView.setTag(false);
        mPanicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarComando("2", mEquipo.isPanicoEncendido()?"0":"1");
            }
        });
        mSospechosoView = findViewById(R.id.imgSospechoso);
        mSospechosoView.setTag(false);
        mSospechosoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarComando("3", mEquipo.isSospechosoEncendido()?"0":"1");
            }
        });
        mLuzView = findViewById(R.id.imgLuz);
        mLuzView.setTag(false);
        mLuzView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarComando("4", mEquipo.isLuzEncendida()?"0":"1");
            }
        });

        mBateriaView = findViewById(R.id.imgBateria);
        mBateriaView.setTag(false);
        mWifiView = findViewById(R.id.imgWifi);
        mWifiView.setTag(false);

        // No command timeout is pending and no MQTT client exists until onResume calls mqttCheck.
        mHandler = null;
        mRunnable = null;

        mMqtt = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so both the HTTP state and the MQTT link are
        // refreshed each time.
        cargarEstado();
        mqttCheck();
    }

    private void mqttCheck() {
        // Skipped once mEquipo is cleared on back press, so delayed retries posted earlier stop
        // reconnecting.
        if (mEquipo != null) {
            if (mMqtt == null) {
                mqttConnect();
            } else {
                if (!mMqtt.isConnected()) {
                    mqttConnect();
                }
            }
        }
    }

    private void mqttDisconnect() {
        if (mMqtt != null) {
            // Failures are ignored; mMqtt is not reset to null, so a later mqttCheck reuses this
            // client object.
            try {
                mMqtt.disconnect();
                mMqtt.unregisterResources();
            } catch (Exception e) {}
        }
    }

    private void mqttConnect() {

        // A timestamp suffix makes the client id differ on every connect attempt, e.g. user "42"
        // gives "42_" followed by the current milliseconds.
        String clientId = idusuario + "_" + System.currentTimeMillis();
        // The topic contains "AppAlarmas", which is the filter processMessage checks before
        // handling a message.
        final String topic = "/AppAlarmas/" + chipID;

        // The callback is attached only when the client is created, so reconnects keep the same
        // handlers.
        if (mMqtt == null) {
            mMqtt = new MqttAndroidClient(this, Utils.MQTT_URL, clientId);
            mMqtt.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean b, String s) {}

                @Override
                public void connectionLost(Throwable throwable) {
                    // Retry after 2 s through mqttCheck, which does nothing if the connection has
                    // already come back or the screen was left.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mqttCheck();
                        }
                    }, 2000);
                }
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    processMessage(topic, message);
                }
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {}
            });
        }

        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        options.setKeepAliveInterval(60);
        options.setUserName(Utils.MQTT_USERNAME);
        options.setPassword(Utils.MQTT_PASSWORD.toCharArray());
        // The broker publishes the literal payload "null" on this topic if the client drops
        // unexpectedly; processMessage skips that payload apart from ending the busy state.
        options.setWill(topic, "null".getBytes(), 1, false);
        try {
            mMqtt.connect(options, null , new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    // While disconnected, up to 100 outgoing messages are buffered in memory only;
                    // with delete-oldest off, messages beyond that are rejected instead of
                    // displacing older ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mMqtt.setBufferOpts(disconnectedBufferOptions);
                    // The subscription is renewed after every successful connect, with QoS 1.
                    subscribeTopic(topic);
                }
                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mqttCheck();
                        }
                    }, 2000);
                }
            });
        } catch (MqttException e) {
            // A synchronous connect failure gets the same 2 s retry as an asynchronous one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mqttCheck();
                }
            }, 2000);
        }
    }

    private void subscribeTopic(final String topic){
        try {
            if (mMqtt != null) {
                mMqtt.subscribe(topic, 1, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {}
                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        // Resubscribes every 2 s until a subscribe succeeds; exceptions thrown by
                        // subscribe itself are swallowed without a retry.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                subscribeTopic(topic);
                            }
                        }, 2000);
                    }
                });
            }
        } catch (MqttException ex) {}
    }

    /**
     * The payload is JSON of one of two shapes: an error object with "errorcomando" and an
     * optional "generadoID", or a state object with the six "estado*" keys, each "1", "0" or "X".
     */
    protected void processMessage(String topic, MqttMessage message) {
        if (topic != null && topic.contains("AppAlarmas")) {
            if (message != null) {
                String msg = message.toString();
                if (!msg.equals("null")) {
                    try {
                        JSONObject jsonObj = new JSONObject(msg);
                        if (jsonObj.has("errorcomando")) {
                            // Command errors generated by another user are ignored
                            if (jsonObj.has("generadoID")) {
                                String generadoID = jsonObj.getString("generadoID");
                                // Only errors tagged "0" or with this user's id are shown. For
                                // example, generadoID "17" with idusuario "42" returns here before
                                // showProgress, so this screen's own wait is not ended by another
                                // user's error.
                                if (!generadoID.equals("0") && !generadoID.equals(idusuario)) {
                                    return;
                                }
                            }
                            String errorComando = jsonObj.getString("errorcomando");
                            if (errorComando != null) {
                                Toast.makeText(this, errorComando, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // "X" means the state is unchanged
                            String estado = jsonObj.getString("estadoalarma");
                            // Any value other than "X" or "1" counts as off. A missing key makes
                            // getString throw, which skips the remaining keys while keeping those
                            // already applied.
                            if (!estado.equals("X")) {
                                mEquipo.setAlarmaEncendida(estado.equals("1"));
                            }
                            estado = jsonObj.getString("estadopanico");
                            if (!estado.equals("X")) {
                                mEquipo.setPanicoEncendido(estado.equals("1"));
                            }
                            estado = jsonObj.getString("estadosospechoso");
                            if (!estado.equals("X")) {
                                mEquipo.setSospechosoEncendido(estado.equals("1"));
                            }
                            estado = jsonObj.getString("estadolampara");
                            if (!estado.equals("X")) {
                                mEquipo.setLuzEncendida(estado.equals("1"));
                            }
                            estado = jsonObj.getString("estadowifi");
                            if (!estado.equals("X")) {
                                mEquipo.setSinWIFI(estado.equals("1"));
                            }
                            estado = jsonObj.getString("estadobateria");
                            if (!estado.equals("X")) {
                                mEquipo.setBateriaBaja(estado.equals("1"));
                            }
                        }
                    } catch (Exception ex) {
                        if (!ex.getMessage().isEmpty()) {
                            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        // Every accepted message ends the busy state, including errors and the "null" will
        // payload; showProgress also cancels the pending post-command reload.
        showProgress(false);
        mostrarEstado();
    }

    public void showMessage(String msg) {
        new AlertDialog.Builder(this).setTitle("Error").setMessage(msg).setNegativeButton("Aceptar", null).show();
    }

    public void backClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mqttDisconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Cleared before disconnecting, so retry runnables and redraws still queued become no-ops
        // after leaving.
        mEquipo = null;
        mqttDisconnect();
        super.onBackPressed();
    }

    public void updateClicked(View view) {
        // A manual refresh is ignored while a load or command is in progress.
        if (mProgressView.getVisibility() == View.VISIBLE) return;
        cargarEstado();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Runs for both showing and hiding, so starting a load or finishing one always drops the
        // post-command timeout.
        if (mHandler != null && mRunnable != null) {
            try {
                mHandler.removeCallbacks(mRunnable);
            } catch (Exception e) {}
            mHandler = null;
            mRunnable = null;
        }

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set at once, so busy checks see the new state immediately; the animation
        // listener sets it again when the fade ends.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Unlike ejecutarComando there is no busy check, so onResume can start a load while another is
     * still running.
     */
    private void cargarEstado() {
        showProgress(true);
        mLoadTask = new CargarEstadoTask();
        mLoadTask.execute((Void) null);
    }

    private void ejecutarComando(String cmd, String val) {
        // Only one command at a time: a tap is dropped while the progress view is visible.
        if (mProgressView.getVisibility() == View.VISIBLE) return;
        showProgress(true);
        mExecuteTask = new EjecutarComandoTask(cmd, val);
        mExecuteTask.execute((Void) null);
    }

    public class CargarEstadoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResponse = "";
        private String mError = "";

        CargarEstadoTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The body is {"token": ..., "equipo": ...}, posted as text/plain in UTF-8.
            String jsonData = "";
            jsonData += "{";
            jsonData += "\"token\": \"" + mToken + "\",";
            jsonData += "\"equipo\": \"" + idequipo + "\"";
            jsonData += "}";

            try {
                URL url = new URL(Utils.estadoServiceURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "text/plain");
                conn.setRequestMethod("POST");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonData);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // On a non-200 response the error body is read, and its data.errorMsg is
                // preferred. For example, {"data":{"errorMsg":"x"}} gives "x", while a body that
                // is not JSON is used as is.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    StringBuffer inputLine = new StringBuffer("");
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String l;
                    while ((l = in.readLine()) != null) {
                        inputLine.append(l);
                    }
                    in.close();
                    String response = inputLine.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mError = jsonObject.getJSONObject("data").getString("errorMsg");
                    } catch (Exception ex) {
                        mError = response;
                    }
                    return false;
                } else {
                    StringBuffer inputLine = new StringBuffer("");
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String l;
                    while ((l = in.readLine()) != null) {
                        inputLine.append(l);
                    }
                    in.close();
                    mResponse = inputLine.toString();
                }
            } catch (Exception ex) {
                // Connection and read failures surface as the exception's message in the toast.
                mError = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mLoadTask = null;
            // Hides progress before parsing, which also cancels any pending command timeout.
            showProgress(false);

            if (success) {
                try {
                    // Unlike the MQTT path, "X" has no special meaning here and every key is
                    // required; a missing key stops the remaining updates and toasts the error.
                    JSONObject jsonObject = new JSONObject(mResponse);
                    mEquipo.setAlarmaEncendida(jsonObject.getString("estadoalarma").equals("1"));
                    mEquipo.setPanicoEncendido(jsonObject.getString("estadopanico").equals("1"));
                    mEquipo.setSospechosoEncendido(jsonObject.getString("estadosospechoso").equals("1"));
                    mEquipo.setLuzEncendida(jsonObject.getString("estadolampara").equals("1"));
                    mEquipo.setSinWIFI(jsonObject.getString("estadowifi").equals("1"));
                    mEquipo.setBateriaBaja(jsonObject.getString("estadobateria").equals("1"));
                } catch (Exception ex) {
                    Toast.makeText(EstadoActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EstadoActivity.this, mError, Toast.LENGTH_LONG).show();
            }
            // Redraws even after a failure, using the last known state.
            mostrarEstado();
        }

        @Override
        protected void onCancelled() {
            mLoadTask = null;
            showProgress(false);
        }
    }

    public class EjecutarComandoTask extends AsyncTask<Void, Void, Boolean> {

        private String mError = "";
        private String mComando = "";
        private String mValor = "";

        /**
         * comando is the button code "1" to "4"; valor is "1" to turn on or "0" to turn off.
         */
        EjecutarComandoTask(String comando, String valor) {
            mComando = comando;
            mValor = valor;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String jsonData = "";
            jsonData += "{";
            jsonData += "\"token\": \"" + mToken + "\",";
            jsonData += "\"equipo\": \"" + idequipo + "\",";
            jsonData += "\"quecomando\": \"" + mComando + "\",";
            jsonData += "\"dato\": \"" + mValor + "\",";
            // generadoID carries this user's id so that an error echoed over MQTT can be matched
            // in processMessage.
            jsonData += "\"generadoID\": \"" + idusuario + "\"";
            jsonData += "}";

            try {
                URL url = new URL(Utils.comandoRemotoServiceURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "text/plain");
                conn.setRequestMethod("POST");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonData);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Error bodies are parsed the same way as in CargarEstadoTask.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    StringBuffer inputLine = new StringBuffer("");
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String l;
                    while ((l = in.readLine()) != null) {
                        inputLine.append(l);
                    }
                    in.close();
                    String response = inputLine.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mError = jsonObject.getJSONObject("data").getString("errorMsg");
                    } catch (Exception ex) {
                        mError = response;
                    }
                    return false;
                }
                conn.disconnect();
            } catch (Exception ex) {
                mError = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mExecuteTask = null;

            // On success the progress view stays visible: the MQTT state message normally hides
            // it. The timer only reloads over HTTP if nothing has hidden it within 15 s.
            if (success) {
                // Wait for the state update over MQTT; reload the state if it has not arrived in time
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean shouldUpdate = (mProgressView.getVisibility() == View.VISIBLE);
                        // Nulled before showProgress, so showProgress does not try to remove the
                        // callback that is already running.
                        mHandler = null;
                        mRunnable = null;
                        showProgress(false);
                        if (shouldUpdate) {
                            cargarEstado();
                        }
                    }
                };
                mHandler.postDelayed(mRunnable, 15000);
            } else {
                // On failure the busy state ends at once and the server or exception message is
                // shown.
                showProgress(false);
                Toast.makeText(EstadoActivity.this, mError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            mExecuteTask = null;
            showProgress(false);
        }
    }

    private Drawable getImageDrawable(int idimg) {
        return ContextCompat.getDrawable(this, idimg);
    }

    /**
     * Redraws only when the tag differs from the new state; if the tag is not a Boolean the cast
     * fails, the default !encendido forces a redraw, and the tag is then replaced.
     */
    private void setImageDrawable(ImageButton imgv, boolean encendido, int idonimg, int idoffimg) {
        boolean _encendido = !encendido;
        try {
            _encendido = (boolean)imgv.getTag();
        } catch (Exception ex) {}
        if (_encendido != encendido) {
            imgv.setTag(encendido);
            imgv.setImageDrawable((encendido) ? getImageDrawable(idonimg) : getImageDrawable(idoffimg));
        }
    }

    /**
     * Same rule as the ImageButton overload, used for the battery and Wi-Fi indicators, which take
     * no clicks.
     */
    private void setImageDrawable(ImageView imgv, boolean encendido, int idonimg, int idoffimg) {
        boolean _encendido = !encendido;
        try {
            _encendido = (boolean)imgv.getTag();
        } catch (Exception ex) {}
        if (_encendido != encendido) {
            imgv.setTag(encendido);
            imgv.setImageDrawable((encendido) ? getImageDrawable(idonimg) : getImageDrawable(idoffimg));
        }
    }

    private void mostrarEstado() {
        // Does nothing after back press, because mEquipo is null then.
        if (mEquipo == null) return;
        try {
            setImageDrawable(mAlarmaView, mEquipo.isAlarmaEncendida(), R.drawable.alarmaon, R.drawable.alarmaoff);
            setImageDrawable(mPanicView, mEquipo.isPanicoEncendido(), R.drawable.panicoon, R.drawable.panicooff);
            setImageDrawable(mSospechosoView, mEquipo.isSospechosoEncendido(), R.drawable.sospechosoon, R.drawable.sospechosooff);
            setImageDrawable(mLuzView, mEquipo.isLuzEncendida(), R.drawable.lamparaon, R.drawable.lamparaoff);
            // For battery and Wi-Fi, a true flag means a fault, so the "on" image is the warning
            // one.
            setImageDrawable(mBateriaView, mEquipo.isBateriaBaja(), R.drawable.bateriabaja, R.drawable.bateriaok);
            setImageDrawable(mWifiView, mEquipo.isSinWIFI(), R.drawable.wifimal, R.drawable.wifiok);
        } catch (Exception ex) {
            // Any failure while drawing retries every 500 ms until a full redraw succeeds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mostrarEstado();
                }
            }, 500);
        }
    }
}
