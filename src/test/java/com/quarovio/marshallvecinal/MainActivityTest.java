/*
 * Logs in against ServidorAlarmas through the launcher intent and checks what MainActivity does. A
 * good login must fill the list, show it, store idusuario and subscribe each equipo's topic. A
 * wrong password must show the server's message and keep the login form. A list tap must start
 * EstadoActivity with that equipo's extras, and logout must undo what login did.
 */
package com.quarovio.marshallvecinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Prueba {

    /**
     * Joins the list items with ';' after each, so an empty list gives "" and ana's gives "Casa
     * Ana;Quincho;".
     */
    private static String nombres(MainActivity main) {
        ListView lista = main.findViewById(R.id.lista);
        StringBuilder nombres = new StringBuilder();
        for (int i = 0; i < lista.getCount(); i++) nombres.append(lista.getItemAtPosition(i)).append(';');
        return nombres.toString();
    }

    @Test
    public void ingresarListaSusEquiposYSuscribeSusTemas() throws Exception {
        MainActivity main = ingresar("ana", "ana123").get();

        // Four channels, created in onCreate before any login.
        assertEquals(4, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
        assertEquals("Casa Ana;Quincho;", nombres(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.equipos_form).getVisibility());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app).getString("idusuario", ""));
        // Topics are recorded as "/topics/" followed by the chipID.
        assertTrue(FirebaseMessaging.getInstance().getTemas().containsAll(Arrays.asList("/topics/A1B2C3", "/topics/D4E5F6")));
    }

    @Test
    public void claveIncorrectaMuestraElMensajeDelServidor() throws Exception {
        MainActivity main = ingresar("ana", "otra").get();

        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", nombres(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void tocarUnEquipoAbreSuEstado() throws Exception {
        MainActivity main = ingresar("beto", "beto123").get();
        // Position 1 of beto's list is Casa Beto, equipo 3.
        shadowOf((ListView) main.findViewById(R.id.lista)).performItemClick(1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EstadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("idequipo"));
        assertEquals("Casa Beto", intent.getStringExtra("equipo"));
        assertEquals("8", intent.getStringExtra("idusuario"));
        assertEquals("G7H8I9", intent.getStringExtra("chipID"));
        // The token is a random UUID issued at login, so only its presence can be checked.
        assertFalse(intent.getStringExtra("token").isEmpty());
    }

    @Test
    public void salirDesuscribeYMuestraElIngreso() throws Exception {
        MainActivity main = ingresar("ana", "ana123").get();
        main.findViewById(R.id.salir).performClick();

        Set<String> temas = FirebaseMessaging.getInstance().getTemas();
        // Both of ana's topics must be gone after logout.
        assertFalse(temas.contains("/topics/A1B2C3") || temas.contains("/topics/D4E5F6"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("idusuario"));
        assertEquals("", nombres(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_form).getVisibility());
    }
}
