/*
 * Base screen with a vertical list of PoiAdapter rows and a progress bar. Subclasses call
 * super.onCreate first, then fetch the adapter from recyclerView. showProgressBar switches between
 * list and bar.
 */
package freemap.opentrail

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.recycler_view)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Subclasses cast this adapter to PoiAdapter, so it must stay one.
        recyclerView.adapter = PoiAdapter()

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    }

    fun showProgressBar(doShow: Boolean) {
        // Exactly one of the progress bar and the list is visible at a time.
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (doShow) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility =
            if (doShow) View.GONE else View.VISIBLE
    }
}
