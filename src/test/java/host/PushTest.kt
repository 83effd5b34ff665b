package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Push registration with the cloud, and incoming pushes. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private fun signedInHost(): Pair<Host, String> {
        val host = Host()
        deviceWorkManager(host)
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.setAppId("com.lantavia.security")
        host.fcmToken("fcm-token-1")
        host.call("evrovio_background_service", "startAndroidService", Host.arguments(
            """{"permanentServiceNotificationSettings": null,
            "pushReceiverConfig": {"intentFilterDataSchema": "bdpush", "intentFilterDataAuthorities": [{"host": "com.lantavia.security", "port": null}]}}"""))
        host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
            "firebaseId" to "sender", "clientId" to "client"))
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        val deviceId = host.call("evrovio", "getDeviceId").value as String
        val destination = """{"appId": "com.lantavia.security", "deviceId": "$deviceId", "pushType": "EVENT"}"""
        host.call("evrovio", "registerForPushNotifications", Host.arguments("""{"pushNotificationsConfig": {
            "additionalPushDestinationsForRegistration": [$destination], "supportedPushDestinations": [$destination],
            "pushPayloadNotificationTypes": ["ncc"], "pushPayloadNotificationSubTypes": [],
            "pushPayloadEventTypes": ["new_device", "subscription_changed", "device_removed"]}}"""))
        return host to deviceId
    }

    private fun push(deviceId: String, event: String, params: String = "{}") = mapOf("content" to """{"app_fields": {
        "event": "$event", "event_params": $params, "topic": "event", "timestamp": 1,
        "connect_source": {"device_id": "cloud", "app_id": "com.lantavia.connect_mgmt"},
        "connect_target": {"device_id": "$deviceId", "app_id": "com.lantavia.security"}}, "user_fields": {}}""")

    @Test
    fun registrationReachesTheCloudAndPushesBecomeEventsOrSignOut() {
        val (host, deviceId) = signedInHost()
        host.waitFor { host.cloud.requestsTo("connect/push").any { it.rpcMethod == "register" && it.body.contains("\"app_id\":\"com.lantavia.security\",\"device_id\"") } }
        assertTrue(host.cloud.requests().toString(), host.cloud.requestsTo("connect/push").any {
            it.rpcMethod == "register" && it.body.contains("fcm-token-1") && it.body.contains("\"device_id\":\"$deviceId\"") })

        // A new token from Firebase: the registrations are sent again with it, by the push work a few minutes later
        host.fcmToken("fcm-token-2")
        advanceClock(host, java.time.Duration.ofMinutes(6))
        waitForApp(host) { host.cloud.requestsTo("connect/push").any { it.rpcMethod == "register" && it.body.contains("fcm-token-2") } }

        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        host.listen("evrovio_events_push_notifications")
        host.fcmMessage(push(deviceId, "not_a_push_type"))
        host.fcmMessage(push(deviceId, "new_device"))
        // Kept while Dart is not ready for push-notification events, sent once it is
        Thread.sleep(300); host.idle()
        assertTrue(host.log.none { it.startsWith("event evrovio_events_push_notifications") })
        host.call("evrovio", "markAsReadyToReceivePushNotificationsEvents")
        host.waitFor { host.log.any { it.startsWith("event evrovio_events_push_notifications") } }
        Thread.sleep(300); host.idle()
        val events = host.log.filter { it.startsWith("event evrovio_events_push_notifications") }
        assertEquals(host.log.toString(), 1, events.size)
        assertTrue(events.toString(), events.single().contains("new_device"))

        // subscription_changed for this app (whose subscription Dart has checked): the subscription is checked again
        host.call("evrovio", "checkSubscription", mapOf("appId" to "security"))
        val checks = host.cloud.requestsTo("connect/subscription").size
        host.fcmMessage(push(deviceId, "subscription_changed"))
        host.waitFor { host.cloud.requestsTo("connect/subscription").size > checks }
        assertTrue(host.cloud.requests().toString(), host.cloud.requestsTo("connect/subscription").size > checks)

        // device_removed for this device, handed in by Dart's handlePush as the push's map: signed out, and DEVICE_REMOVED,
        // kept while Dart was not ready for account events, reaches the user-account channel once it is
        val removed = Host.arguments(push(deviceId, "device_removed", """{"device_id": "$deviceId"}""").getValue("content"))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "handlePush", mapOf("payload" to removed)))
        host.waitFor { host.call("evrovio", "isLoggedIn").value == false }
        host.listen("evrovio_events_user_account")
        Thread.sleep(300); host.idle()
        assertTrue(host.log.none { it.startsWith("event evrovio_events_user_account") })
        host.call("evrovio", "markAsReadyToReceiveUserAccountEvents")
        // the kept events are replayed one by one (a subscription change may come first)
        val deviceRemoved = { host.log.any { it.startsWith("event evrovio_events_user_account") && it.contains("DEVICE_REMOVED") } }
        host.waitFor(done = deviceRemoved)
        assertTrue(host.log.toString(), deviceRemoved())
        assertEquals(Host.Reply("success", false), host.call("evrovio", "isLoggedIn"))
    }
}
