/*
 * Turns incoming Firebase Cloud Messaging payloads into Android notifications and holds the server
 * and MQTT endpoint constants used elsewhere. processBundle filters data messages by topic origin,
 * sender and command code, then hands them to showNotification. That method reads ringtone,
 * vibration and insistence choices from the default SharedPreferences, makes sure the matching
 * channel exists, and posts a notification whose tap reopens MainActivity with the message fields
 * as extras. Topic names passed to the subscribe helpers must match the topics whose messages
 * processBundle accepts, since it only handles senders starting with "/topics/".
 */
package com.quarovio.marshallvecinal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class Utils {

    /**
     * Settings URI used as the fallback sound for every channel and for any ringtone preference
     * that is unset.
     */
    public static final String DEFAULT_SOUND = "content://settings/system/notification_sound";
    /**
     * Only used by checkNotificationChannel to pick a different display name; showNotification
     * never selects this channel.
     */
    public static final String ChannelID = "default";
    public static final String ChannelIDAlarma = "Alarma";
    public static final String ChannelIDPanico = "Pánico";
    public static final String ChannelIDSospechoso = "Sospechoso";
    public static final String ChannelIDOther = "Iluminación, WIFI y Batería Baja";
    /**
     * Can be overridden with a JVM system property; every service URL below is built by appending
     * a path to it, so it must end with a slash.
     */
    public static final String serviceURL = System.getProperty("marshallvecinal.serviceURL", "https://www.app-server.example/");
    public static final String loginServiceURL = serviceURL + "loginservice";
    public static final String listadoEquiposServiceURL = serviceURL + "equipos/listadoRemoto";
    public static final String comandoRemotoServiceURL = serviceURL + "equipos/comandoRemoto";
    public static final String listadoEventosServiceURL = serviceURL + "equipos/listadoEventosRemoto";
    public static final String estadoServiceURL = serviceURL + "equipos/estadoRemoto";
    public static final String MQTT_USERNAME = "mqtt";
    public static final String MQTT_PASSWORD = "<MQTT_PASSWORD>";
    /**
     * Can be overridden with a JVM system property; otherwise the broker address is fixed at class
     * load time.
     */
    public static final String MQTT_URL = System.getProperty("marshallvecinal.mqttURL", "tcp://www.app-server.example:1883");
    
    /**
     * The topic is prefixed here, so callers pass the bare topic name.
     */
    public static void FCMSubscribe(String tema) {
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + tema);
    }

    public static void FCMUnsubscribe(String tema) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + tema);
    }

    /**
     * A data message is shown only when its "generadoid" differs from the stored "idusuario", it
     * came from a topic, and "comando" is "1" to "6"; any other command is dropped silently. A
     * message without data is shown straight from its notification part with empty command and
     * equipment id.
     */
    public static void processBundle(Context context, RemoteMessage remoteMessage) {

        String body,title,comando,idequipo,generadoID;

        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            // An empty map counts as no data, so such a message takes the notification-payload
            // branch at the end.
            if (data != null && data.size() != 0) {
                body = data.get("body");
                title = data.get("title");

                // Missing optional fields become "" so the equals checks below cannot see null.
                if (data.get("comando") != null) {
                    comando = data.get("comando");
                } else {
                    comando = "";
                }

                if (data.get("idequipo") != null) {
                    idequipo = data.get("idequipo");
                } else {
                    idequipo = "";
                }

                if (data.get("generadoid") != null) {
                    generadoID = data.get("generadoid");
                } else {
                    generadoID = "";
                }

                // If neither the message nor the preferences carry a user id, both sides are ""
                // and the message is treated as self-generated and skipped.
                String thisidusuario = PreferenceManager.getDefaultSharedPreferences(context).getString("idusuario", "");

                // solo mensajes de temas generados por otro usuario
                if (!generadoID.equals(thisidusuario) && remoteMessage.getFrom().startsWith("/topics/")) {
                    // Every accepted command is shown the same way; the command only changes
                    // channel, ringtone and insistence later inside showNotification.
                    if (comando.equals("1")) {
                        //ALERTA ALARMA
                        showNotification(context, title, body, comando, idequipo, true);
                    } else if (comando.equals("2")) {
                        //ALERTA PANICO
                        showNotification(context, title, body, comando, idequipo, true);
                    } else if (comando.equals("3")) {
                        //ALERTA SOSPECHOSO
                        showNotification(context, title, body, comando, idequipo, true);
                    } else if (comando.equals("4")) {
                        // Commands 4 to 6 fall into the else branch of showNotification and share
                        // ChannelIDOther and the general ringtone.
                        showNotification(context, title, body, comando, idequipo, true);
                    } else if (comando.equals("5")) {
                        showNotification(context, title, body, comando, idequipo, true);
                    } else if (comando.equals("6")) {
                        showNotification(context, title, body, comando, idequipo, true);
                    }
                }
            } else {
                showNotification(context, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), "", "", true);
            }
        }
    }

    /**
     * Creates all four channels with the default sound.
     */
    public static void checkNotificationChannels(Context context){
        checkNotificationChannel(context,Utils.ChannelIDAlarma,Utils.DEFAULT_SOUND);
        checkNotificationChannel(context,Utils.ChannelIDPanico,Utils.DEFAULT_SOUND);
        checkNotificationChannel(context,Utils.ChannelIDSospechoso,Utils.DEFAULT_SOUND);
        checkNotificationChannel(context,Utils.ChannelIDOther,Utils.DEFAULT_SOUND);
    }

    /**
     * Does nothing below Android 8.0, where channels do not exist. On 8.0 and later, creating a
     * channel whose ID already exists keeps its existing sound and vibration, so the sound passed
     * here only takes effect the first time a channel is created.
     */
    public static void checkNotificationChannel(Context context,String channelID,String sound) {
        String msjChannelName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelID.equals(Utils.ChannelID))
                msjChannelName = "Predeterminado";
            else
                msjChannelName = channelID;

            // The channel ID doubles as the user-visible name, except for the default channel.
            NotificationChannel channel = new NotificationChannel(channelID, msjChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{300, 500});
            channel.enableVibration(true);
            channel.enableLights(true);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            channel.setSound(Uri.parse(sound), aa);
            channel.setLightColor(ContextCompat.getColor(context, R.color.colorPrimary));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The abrir flag decides whether tapping opens MainActivity; processBundle always passes true.
     */
    private static void showNotification(Context context, String title, String body, String comando, String idequipo, boolean abrir) {
        NotificationCompat.Builder builder;
        int NotificationID;
        String channelID;
        boolean vibrar;
        boolean panicoinsistente;

        String PlayTone;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // Vibration defaults to on and insistent panic to off when the user never set them.
        vibrar = SP.getBoolean(context.getResources().getString(R.string.pref_key_vibrate), true);
        panicoinsistente = SP.getBoolean(context.getResources().getString(R.string.pref_key_panico_insistente), false);

        // Example: comando "2" selects ChannelIDPanico and the panic ringtone, and later makes the
        // notification insistent if that preference is on.
        if (comando.equals("1")) {
            PlayTone = (SP.getString(context.getResources().getString(R.string.pref_key_ringtone_alarma), Utils.DEFAULT_SOUND));
            channelID = Utils.ChannelIDAlarma;
        } else if (comando.equals("2")) {
            PlayTone = (SP.getString(context.getResources().getString(R.string.pref_key_ringtone_panico), Utils.DEFAULT_SOUND));
            channelID = Utils.ChannelIDPanico;
        } else if (comando.equals("3")) {
            PlayTone = (SP.getString(context.getResources().getString(R.string.pref_key_ringtone_sospechoso), Utils.DEFAULT_SOUND));
            channelID = Utils.ChannelIDSospechoso;
        } else {
            PlayTone = (SP.getString(context.getResources().getString(R.string.pref_key_ringtone_general), Utils.DEFAULT_SOUND));
            channelID = Utils.ChannelIDOther;
        }

        // Called on every notification so the channel exists before the builder references it.
        checkNotificationChannel(context, channelID, PlayTone);

        builder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setOngoing(false)
                .setAutoCancel(true);

        // On Android 8.0 and later the channel's sound is what plays; this per-notification sound
        // applies on older versions.
        builder.setSound(Uri.parse(PlayTone));

        // The vibration pattern is 300 ms delay then 500 ms vibration, the same pattern the
        // channels use.
        if (vibrar) {
            long[] patron = {300, 500};
            builder.setVibrate(patron);
        }

        // si el mensaje tiene más de 20 caracteres, crear un style especial para expansión.
        if (body.length() > 20) {
            // Bodies over 20 characters get an expandable style so the full text is visible when
            // the notification is expanded.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        if (abrir) { //si me pidieron abrir el Activity

            Intent intent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("idequipo",idequipo);
            intent.putExtra("body",body);
            intent.putExtra("title",title);
            intent.putExtra("comando",comando);
            // A unique action makes each Intent distinct, so every notification keeps its own
            // extras even though all share request code 0.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an equal pending intent
            // held by an earlier notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random ID means each message posts a separate notification instead of replacing the
        // previous one; two equal random values would replace it.
        NotificationID = new Random().nextInt();
        Notification notification = builder.build();

        // pánico insistente: el sonido se repite hasta que el usuario atienda la notificación
        if((comando.equals("2")) && panicoinsistente){
            // The flag is set on the built Notification because it is applied after build(); an
            // insistent notification repeats its sound until the user dismisses or opens it.
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        notificationManager.notify(NotificationID, notification);
    }
}
