/*
 * Shows the bundled user guide HTML page in a full-screen WebView.
 */
package freemap.opentrail

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class UserGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = WebView(this)
        setContentView(wv)
        wv.loadUrl("file:///android_asset/userguide.html")
    }
}
