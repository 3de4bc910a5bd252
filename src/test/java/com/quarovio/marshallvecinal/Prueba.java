/*
 * Base class for the Robolectric tests. Before each test it starts a fresh ServidorAlarmas from
 * datos.json, hooks the broker so that every subscription is recorded, and binds paho's
 * MqttService inside the test application. After each test it stops the server. Its helpers poll a
 * condition while running the main looper, log in from the launcher intent, open a state screen by
 * list position and read which drawable resource an icon shows.
 */
package com.quarovio.marshallvecinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorAlarmas;

/** Starts the stand-in server for each test and does the host's part: binding paho's MqttService. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    protected ServidorAlarmas servidor;
    protected Application app;
    /** topic -> client id of the last subscription the broker saw */
    protected final Map<String, String> suscripciones = new ConcurrentHashMap<>();

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorAlarmas("stubs/servidor/datos.json");
        servidor.broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "prueba";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                suscripciones.put(msg.getTopicFilter(), msg.getClientID());
            }
        });
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not start bound services on its own. Registering the binder here gives
        // paho's Android client this service when it calls bindService.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
    }

    @After
    public void detenerServidor() {
        // Stops both servers so the fixed HTTP and MQTT ports are free for the next test's server.
        servidor.detener();
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper so that posted work, such as
     * onPostExecute or MQTT callbacks, runs, then sleeps 20 ms so that background threads can
     * progress.
     */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.call()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app from its launcher intent and logs in. */
    protected ActivityController<MainActivity> ingresar(String usuario, String clave) throws Exception {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is MainActivity, since notification taps rely
        // on it.
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, lanzador).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) main.findViewById(R.id.clave)).setText(clave);
        main.findViewById(R.id.ingresar).performClick();
        // Login has finished, successfully or not, once the progress view is hidden again.
        esperar(() -> main.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        return controller;
    }

    /** Logs in as ana, taps the equipo at that position of the list and starts the state screen it asks for. */
    protected EstadoActivity abrirEstado(int posicion) throws Exception {
        MainActivity main = ingresar("ana", "ana123").get();
        shadowOf((ListView) main.findViewById(R.id.lista)).performItemClick(posicion);
        // Builds the state screen from the exact intent abrirEquipo started, so all the extras are
        // the app's own.
        EstadoActivity estado = Robolectric.buildActivity(EstadoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        esperar(() -> estado.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        return estado;
    }

    protected static int icono(EstadoActivity estado, int id) {
        // The drawable resource id that the icon was created from, compared against R.drawable
        // constants.
        return shadowOf(((ImageView) estado.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
