/*
 * Tests EstadoActivity against ServidorAlarmas and its MQTT broker, reaching the state screen
 * through a real login and list tap. The tests check that stored states map to icons and that the
 * reload button picks up server-side changes. They also check that a command goes out by HTTP and
 * comes back by MQTT, that leaving disconnects MQTT and leaves no scheduled work, and that "X"
 * fields in MQTT messages leave icons as they are. Finally, they check that command errors only
 * show for the matching generadoID and that a rejected token shows the server's message.
 */
package com.quarovio.marshallvecinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.moquette.broker.ClientDescriptor;

import java.time.Duration;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorAlarmas;

public class EstadoActivityTest extends Prueba {

    /** Publishes on the equipo's topic as another MQTT client would. */
    private static void publicar(String chipID, String mensaje) throws Exception {
        // Uses its own client id, "otro", so that connecting does not displace the app's session;
        // QoS 1, non-retained, as the server publishes.
        MqttClient otro = new MqttClient("tcp://127.0.0.1:" + ServidorAlarmas.PUERTO_MQTT, "otro", new MemoryPersistence());
        otro.connect();
        otro.publish("/AppAlarmas/" + chipID, mensaje.getBytes("UTF-8"), 1, false);
        otro.disconnect();
        otro.close();
    }

    /**
     * Builds a state message with the six fields the server publishes; "X" marks a field the
     * message does not change.
     */
    private static String estado(String alarma, String panico, String sospechoso, String lampara, String wifi, String bateria) {
        return "{\"estadoalarma\":\"" + alarma + "\",\"estadopanico\":\"" + panico + "\",\"estadosospechoso\":\"" + sospechoso
                + "\",\"estadolampara\":\"" + lampara + "\",\"estadowifi\":\"" + wifi + "\",\"estadobateria\":\"" + bateria + "\"}";
    }

    @Test
    public void muestraElEstadoDelServidor() throws Exception {
        // Position 1 in ana's list is Quincho; the expected icons are those of its stored states.
        EstadoActivity estado = abrirEstado(1);

        assertEquals("Quincho", ((TextView) estado.findViewById(R.id.equipo)).getText().toString());
        assertEquals(R.drawable.alarmaon, icono(estado, R.id.imgAlarma));
        assertEquals(R.drawable.panicooff, icono(estado, R.id.imgPanico));
        assertEquals(R.drawable.sospechosoon, icono(estado, R.id.imgSospechoso));
        assertEquals(R.drawable.lamparaoff, icono(estado, R.id.imgLuz));
        assertEquals(R.drawable.wifimal, icono(estado, R.id.imgWifi));
        assertEquals(R.drawable.bateriabaja, icono(estado, R.id.imgBateria));
    }

    @Test
    public void actualizarVuelveACargarElEstado() throws Exception {
        EstadoActivity estado = abrirEstado(0);
        assertEquals(R.drawable.bateriaok, icono(estado, R.id.imgBateria));

        // Changes only the server's stored battery, so the new icon can only come from the reload
        // that the click starts.
        servidor.equipo(1).put("estadobateria", "1");
        estado.findViewById(R.id.actualizar).performClick();
        esperar(() -> icono(estado, R.id.imgBateria) == R.drawable.bateriabaja);
    }

    @Test
    public void comandoLlegaAlServidorYVuelvePorMqtt() throws Exception {
        EstadoActivity estado = abrirEstado(0);
        // Waits for the app's subscription, because the reply is published non-retained: one sent
        // before the subscription would be lost.
        esperar(() -> suscripciones.containsKey("/AppAlarmas/A1B2C3"));

        estado.findViewById(R.id.imgAlarma).performClick();
        // The progress view shows while the command is pending, and it hides once the MQTT state
        // arrives.
        assertEquals(View.VISIBLE, estado.findViewById(R.id.login_progress).getVisibility());
        // the time bound is under the 15 s reload: the new state can only have come over MQTT
        esperar(() -> icono(estado, R.id.imgAlarma) == R.drawable.alarmaon);
        assertEquals(View.GONE, estado.findViewById(R.id.login_progress).getVisibility());
        // The server stored the commanded alarm state.
        assertEquals("1", servidor.equipo(1).getString("estadoalarma"));
    }

    @Test
    public void volverDesconectaMqtt() throws Exception {
        EstadoActivity estado = abrirEstado(0);
        esperar(() -> suscripciones.containsKey("/AppAlarmas/A1B2C3"));
        // The client id the broker saw on subscribe, used below to tell when that connection has
        // gone.
        String cliente = suscripciones.get("/AppAlarmas/A1B2C3");

        // leaving while a load is still running
        estado.findViewById(R.id.actualizar).performClick();
        estado.findViewById(R.id.volver).performClick();
        assertTrue(estado.isFinishing());
        // Passes once the broker no longer lists the app's MQTT client.
        esperar(() -> {
            for (ClientDescriptor c : servidor.broker.listConnectedClients()) {
                if (c.getClientID().equals(cliente)) return false;
            }
            return true;
        });
        esperar(() -> estado.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs anything posted up to two seconds ahead; a zero next-task time means nothing, such
        // as a pending reload, is still scheduled.
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("nothing left to run on the main thread", Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void estadoPorMqttDejaComoEstanLosCamposX() throws Exception {
        EstadoActivity estado = abrirEstado(0);
        esperar(() -> suscripciones.containsKey("/AppAlarmas/A1B2C3"));

        // Wifi "1" and battery "1" give the bad icons; the four "X" fields must keep the lamp-on
        // and alarm-off icons loaded for Casa Ana.
        publicar("A1B2C3", estado("X", "X", "X", "X", "1", "1"));
        esperar(() -> icono(estado, R.id.imgWifi) == R.drawable.wifimal);
        assertEquals(R.drawable.bateriabaja, icono(estado, R.id.imgBateria));
        assertEquals(R.drawable.lamparaon, icono(estado, R.id.imgLuz));
        assertEquals(R.drawable.alarmaoff, icono(estado, R.id.imgAlarma));
    }

    @Test
    public void errorDeComandoSoloSeMuestraAQuienLoMando() throws Exception {
        EstadoActivity estado = abrirEstado(1);
        esperar(() -> suscripciones.containsKey("/AppAlarmas/D4E5F6"));

        // another user's error, then a state: once the state shows, the error was passed over
        publicar("D4E5F6", "{\"errorcomando\":\"de otro\",\"generadoID\":\"8\"}");
        // Battery "0" gives bateriaok, a change that shows the state message was processed after
        // the error message.
        publicar("D4E5F6", estado("X", "X", "X", "X", "X", "0"));
        esperar(() -> icono(estado, R.id.imgBateria) == R.drawable.bateriaok);
        // The error carried generadoID "8", not ana's "7", so no toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        estado.findViewById(R.id.imgAlarma).performClick();
        // Quincho's wifi is "1", so the server does not apply the command and publishes this error
        // with the sender's generadoID.
        esperar(() -> "Quincho no tiene WiFi".equals(ShadowToast.getTextOfLatestToast()));
        // Still the "1" shown in the first test: the rejected command left the stored alarm alone.
        assertEquals("1", servidor.equipo(2).getString("estadoalarma"));
    }

    @Test
    public void errorDelServidorSeMuestra() throws Exception {
        // "vencido" is never issued by /loginservice, so the state request gets 401 with "Sesión
        // no válida".
        Intent intent = new Intent(app, EstadoActivity.class).putExtra("idequipo", "1").putExtra("token", "vencido")
                .putExtra("equipo", "Casa Ana").putExtra("idusuario", "7").putExtra("chipID", "A1B2C3");
        Robolectric.buildActivity(EstadoActivity.class, intent).setup();
        esperar(() -> "Sesión no válida".equals(ShadowToast.getTextOfLatestToast()));
    }
}
