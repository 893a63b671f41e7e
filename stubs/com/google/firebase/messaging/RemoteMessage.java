// Stand-in for Firebase Cloud Messaging's message: no member of it is called.
package com.google.firebase.messaging;

public final class RemoteMessage {
}
