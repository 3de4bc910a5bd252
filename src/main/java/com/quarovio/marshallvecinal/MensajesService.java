/*
 * Receives each Firebase Cloud Messaging message and passes it, with this service as context, to
 * Utils.processBundle.
 */
package com.quarovio.marshallvecinal;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MensajesService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.processBundle(this, remoteMessage);
    }
}
