/*
 * Robolectric tests of payment notifications. Each posted notification goes straight to a
 * PaymentNotificationListener that Robolectric builds. The tests check what VoiceService is asked
 * to say and what the bridge's pending-payments JSON queues for the dashboard. They also check how
 * acknowledgements remove entries. Amounts are compared in paise, a hundredth of a rupee.
 */
package com.quanedor.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val account = "0123abcd-0000-4000-8000-00000000abcd"
    private val listener by lazy { Robolectric.buildService(PaymentNotificationListener::class.java).create().get() }
    private var id = 0

    /**
     * Each post gets a new id and a later post time before it is handed to the listener.
     */
    private fun post(pkg: String, title: String, text: String = "") = StatusBarNotification(
        pkg, pkg, ++id, null, 0, 0,
        Notification.Builder(app, "payments").setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, 1_700_000_000_000L + id
    ).also(listener::onNotificationPosted)

    /**
     * Parses the bridge's JSON array and keeps only each event's amount_paise, in order.
     */
    private fun pendingPaise(bridge: MainActivity.AndroidVoiceBridge, account: String) =
        JSONArray(bridge.getPendingPayments(account)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("amount_paise") } }

    @Test fun creditsAreSpokenCountedAndQueuedDebitsOnlyWhenTurnedOn() {
        val bridge = launch().bridge
        bridge.setPaymentHistoryAccount(account)
        val credit = post("com.phonepe.app", "₹1,500.00 received", "from Ravi")
        // The grouping comma and the .00 are dropped from the spoken amount.
        assertEquals("भिड़ू ₹1500 पेमेंट आ गया!" to "hi-IN", nextSpoken())
        listener.onNotificationPosted(credit)
        assertNull("spoken once within 5 s", nextSpoken())
        // A package outside the payment apps is ignored: it is neither spoken nor queued.
        post("com.example.chat", "₹900 received")
        assertNull(nextSpoken())
        // With debit alerts off, a debit is not spoken, yet it is still queued, as the pending
        // list below shows.
        post("net.one97.paytm", "You paid Rs. 200 to Shop")
        assertNull(nextSpoken())
        bridge.setDebitAlertEnabled(true)
        post("net.one97.paytm", "Rs.250.50 debited")
        assertEquals("भिड़ू ₹250.50 कट गया रे!" to "hi-IN", nextSpoken())
        post("in.org.npci.upiapp", "You paid ₹100 to Asha and received INR 5 cashback")
        assertEquals("भिड़ू ₹100 पेमेंट आ गया!" to "hi-IN", nextSpoken())

        // Rupees times 100: 1500 gives 150000, 200 gives 20000, 250.50 gives 25050 and 100 gives
        // 10000; the repeated credit was queued once.
        assertEquals(listOf(150000L, 20000L, 25050L, 10000L), pendingPaise(bridge, account))
        DailySummaryStore.speakToday(app)
        // Only the amounts spoken as credits count toward today's total: 1500 plus 100 is 1600.
        assertEquals(VoiceConfig.DAILY_SUMMARY_TEMPLATE.replace("{amount}", "1600") to "hi-IN", nextSpoken())
    }

    @Test fun paymentHistoryGivesPendingEventsUntilAcknowledgedForItsAccountOnly() {
        val bridge = launch().bridge
        // Posted before any account is set, so it is never queued.
        post("com.phonepe.app", "₹10 received")
        // A value not shaped like the account id is not accepted, so nothing is queued for it.
        bridge.setPaymentHistoryAccount("not-an-account")
        post("com.phonepe.app", "₹11 received")
        assertEquals("[]", bridge.getPendingPayments("not-an-account"))
        bridge.setPaymentHistoryAccount(account)
        // ₹0 and the oversized amount are dropped, leaving 12 and 13 rupees.
        listOf("₹12 received", "₹0 received", "₹1000000000.01 received", "₹13 received").forEach { post("com.phonepe.app", it) }
        val events = JSONArray(bridge.getPendingPayments(account))
        assertEquals(listOf(1200L, 1300L), pendingPaise(bridge, account))
        assertEquals(64, events.getJSONObject(0).getString("event_id").length)
        assertEquals("[]", bridge.getPendingPayments("99999999-0000-4000-8000-00000000abcd"))

        val first = events.getJSONObject(0).getString("event_id")
        // A list of 101 ids is ignored as a whole, so both events stay pending.
        bridge.acknowledgePayments(account, JSONArray(List(101) { first }).toString())
        assertEquals(2, pendingPaise(bridge, account).size)
        bridge.acknowledgePayments(account, JSONArray(listOf(first)).toString())
        assertEquals(listOf(1300L), pendingPaise(bridge, account))
    }
}
