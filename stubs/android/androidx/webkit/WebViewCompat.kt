/*
 * Stand-in for androidx.webkit (Google's Android-only library, not served here). A web message
 * listener is joined to the WebView as a JavaScript interface named after the listener, the way
 * a page reaches it (`name.postMessage(data)`); replies go back to the page with
 * evaluateJavascript. Document-start scripts are kept on the view until removed. Under
 * Robolectric no page script runs, so a test plays the page through the interface.
 */
package androidx.webkit

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.WeakHashMap

class WebMessageCompat(val data: String?)

abstract class JavaScriptReplyProxy {
    abstract fun postMessage(message: String)
}

interface ScriptHandler {
    fun remove()
}

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = feature == WEB_MESSAGE_LISTENER || feature == DOCUMENT_START_SCRIPT
}

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy)
    }

    /** The document-start scripts of each view, in the order they were added. */
    private val startScripts = WeakHashMap<WebView, MutableList<String>>()

    @JvmStatic
    fun addWebMessageListener(view: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                view.post { view.evaluateJavascript("$jsObjectName.onmessage({data:${JSONObject.quote(message)}})", null) }
            }
        }
        view.addJavascriptInterface(
            object {
                @JavascriptInterface
                fun postMessage(data: String) {
                    val source = Uri.parse(view.url ?: return)
                    val origin = "${source.scheme}://${source.authority}"
                    if (origin in allowedOriginRules) listener.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), true, reply)
                }
            },
            jsObjectName,
        )
    }

    @JvmStatic
    fun removeWebMessageListener(view: WebView, jsObjectName: String) = view.removeJavascriptInterface(jsObjectName)

    @JvmStatic
    fun addDocumentStartJavaScript(view: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
        val scripts = startScripts.getOrPut(view) { mutableListOf() }
        scripts += script
        return object : ScriptHandler {
            override fun remove() { scripts.remove(script) }
        }
    }
}
