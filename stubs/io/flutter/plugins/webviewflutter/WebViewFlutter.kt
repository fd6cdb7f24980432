// Stand-in for the webview_flutter plugin's JavaScriptChannel and WebViewClientImpl: each lambda
// records what it was handed on the object it was given, where the plugin would send it to Dart.
package io.flutter.plugins.webviewflutter

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

class JavaScriptChannel {
    @JvmField val messages = ArrayList<String?>()

    companion object {
        @JvmStatic fun a(channel: JavaScriptChannel?, message: String?) {
            channel?.messages?.add(message)
        }
    }
}

class WebViewClientProxyApi {
    class WebViewClientImpl {
        @JvmField val requests = ArrayList<Any?>()

        companion object {
            @JvmStatic fun e(impl: WebViewClientImpl?, view: WebView?, request: WebResourceRequest?) {
                impl?.requests?.add(request)
            }

            @JvmStatic fun s(impl: WebViewClientImpl?, view: WebView?, request: ClientCertRequest?) {
                impl?.requests?.add(request)
            }
        }
    }
}
