// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a push message's data
// map, built by the host that delivers the message.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>) {
    val data: Map<String, String> = LinkedHashMap(data)
}
