/*
 * Shared helpers for the Robolectric tests. They launch MainActivity, find its WebView, bridge and
 * Compose texts, click by label, read the next VoiceService start and deliver broadcasts. Each
 * helper that triggers work idles the main looper afterwards, so the tests can assert right away.
 */
package com.quanedor.app

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val app: Application get() = RuntimeEnvironment.getApplication()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Depth-first, with the view itself before its children.
 */
private fun View.all(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } } ?: emptySequence())

val MainActivity.webView: WebView get() = window.decorView.all().filterIsInstance<WebView>().first()

/**
 * The cast throws when the interface is not currently registered.
 */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidVoiceBridge") as MainActivity.AndroidVoiceBridge

/** The Compose screen's merged semantics nodes that show a text. */
fun MainActivity.texts(): Map<String, SemanticsNode> {
    // Lets pending recompositions finish before the semantics tree is read.
    ShadowLooper.idleMainLooper()
    val root = window.decorView.all().filterIsInstance<RootForTest>().first().semanticsOwner.rootSemanticsNode
    fun walk(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::walk)
    // Maps each shown text to its node; if a text appears twice, the later node wins.
    return walk(root).flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text to node } }.toMap()
}

fun MainActivity.click(text: String) {
    // getValue throws when no node shows the text, and the node must have a click action.
    texts().getValue(text).config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper()
}

/** The text and locale of the next VoiceService start, or null. */
fun nextSpoken(): Pair<String?, String?>? = shadowOf(app).nextStartedService
    ?.takeIf { it.component?.className == VoiceService::class.java.name }
    ?.let { it.getStringExtra("text") to it.getStringExtra("locale") }

/** Sends the broadcast to the receivers that the manifest declares. */
fun Intent.broadcast() {
    // Idling runs the receivers before the caller checks the result.
    app.sendBroadcast(this)
    ShadowLooper.idleMainLooper()
}
