/*
 * Feeds push messages straight to the app's messaging service and inspects the notifications it
 * posts, one per channel. Alerts from other users follow the panic-insistent setting, and the
 * user's own alert shows nothing. A message with no data is shown from its notification payload.
 * Tapping an alert goes through MainActivity's onNewIntent to the state screen of the equipo it
 * names.
 */
package com.quarovio.marshallvecinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificacionesTest extends Prueba {

    /**
     * A data message: going by the asserts, comando picks the channel (1 alarm, 2 panic, 3
     * suspicious), generadoid is the id of the user who raised it, and idequipo is the equipo a
     * tap should open.
     */
    private static RemoteMessage alerta(String tema, String comando, String generadoid, String idequipo) {
        Map<String, String> data = new HashMap<>();
        data.put("comando", comando);
        data.put("generadoid", generadoid);
        data.put("idequipo", idequipo);
        data.put("title", "Alerta " + comando);
        data.put("body", "Alerta de un vecino en el equipo " + idequipo);
        return new RemoteMessage("/topics/" + tema, data, null);
    }

    /** The app's FCM service, found through its manifest entry and started as the host starts it. */
    private MensajesService servicio() throws Exception {
        // Looks the service up by its MESSAGING_EVENT manifest entry, so the test fails if the
        // service is not declared.
        String nombre = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
        return Robolectric.setupService(Class.forName(nombre).asSubclass(MensajesService.class));
    }

    /**
     * Returns the only notification on that channel, or null if there is none; a second
     * notification fails the test.
     */
    private Notification unica(String canal) {
        List<Notification> todas = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification encontrada = null;
        for (Notification n : todas) {
            if (n.getChannelId().equals(canal)) {
                assertNull("más de una en " + canal, encontrada);
                encontrada = n;
            }
        }
        return encontrada;
    }

    @Test
    public void alertasDeOtrosUsuariosSeMuestranSegunLaConfiguracion() throws Exception {
        MainActivity main = ingresar("ana", "ana123").get();
        main.findViewById(R.id.configuracion).performClick();
        ConfiguracionActivity config = Robolectric.buildActivity(ConfiguracionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) config.findPreference(app.getString(R.string.pref_key_panico_insistente))).setChecked(true);

        MensajesService servicio = servicio();
        servicio.onMessageReceived(alerta("A1B2C3", "1", "8", "1"));
        servicio.onMessageReceived(alerta("A1B2C3", "2", "8", "1"));
        servicio.onMessageReceived(alerta("A1B2C3", "3", "8", "1"));
        // generadoid "7" is ana's own idusuario, stored at login, so this fourth alert must add
        // nothing.
        servicio.onMessageReceived(alerta("A1B2C3", "1", "7", "1"));

        // one a channel: ana's own alarm alert showed nothing
        assertEquals(0, unica(Utils.ChannelIDAlarma).flags & Notification.FLAG_INSISTENT);
        // Only panic is insistent, because only that preference was checked.
        assertEquals(Notification.FLAG_INSISTENT, unica(Utils.ChannelIDPanico).flags & Notification.FLAG_INSISTENT);
        assertEquals(0, unica(Utils.ChannelIDSospechoso).flags & Notification.FLAG_INSISTENT);
    }

    @Test
    public void mensajeSinDatosMuestraSuNotificacion() throws Exception {
        // An empty data map with a notification payload must land on the Other channel, using the
        // payload's title and body.
        servicio().onMessageReceived(new RemoteMessage("remitente", new HashMap<String, String>(),
                new RemoteMessage.Notification("Aviso", "Corte de luz programado")));

        Notification aviso = unica(Utils.ChannelIDOther);
        assertEquals("Aviso", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Corte de luz programado", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tocarLaNotificacionAbreElEstadoDelEquipo() throws Exception {
        ActivityController<MainActivity> main = ingresar("ana", "ana123");
        servicio().onMessageReceived(alerta("D4E5F6", "3", "8", "2"));

        // The notification's PendingIntent targets MainActivity and carries the alert's idequipo.
        Intent toque = shadowOf(unica(Utils.ChannelIDSospechoso).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        // Delivered to the running activity, so onNewIntent runs; the list is already loaded and
        // equipo 2 opens at once.
        main.newIntent(toque);
        Intent abierto = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EstadoActivity.class.getName(), abierto.getComponent().getClassName());
        assertEquals("2", abierto.getStringExtra("idequipo"));
        assertEquals("Quincho", abierto.getStringExtra("equipo"));
    }
}
