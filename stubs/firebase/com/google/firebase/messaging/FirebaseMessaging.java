// Stand-in for Firebase Cloud Messaging (Google's push service, not had here): keeps the topics the app subscribes.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging instancia = new FirebaseMessaging();

    private final Set<String> temas = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instancia;
    }

    /**
     * Unlike Firebase, this returns no Task and subscribes at once.
     */
    public synchronized void subscribeToTopic(String topic) {
        temas.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        temas.remove(topic);
    }

    public synchronized Set<String> getTemas() {
        return new TreeSet<>(temas);
    }
}
