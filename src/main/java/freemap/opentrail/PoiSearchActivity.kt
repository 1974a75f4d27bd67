/*
 * Lists downloaded point-of-interest features nearest first and returns the chosen one to the
 * caller. The url and storeInSharedPois extras are read in onCreate, then populate either reuses
 * Shared.featureCollection or downloads through GeoJsonDownloader. doPopulate computes distances,
 * sorts, and fills PoiAdapter, keeping distFeatures in the same order. A tap sends back that
 * feature's lat, lon, name and feature type with RESULT_OK.
 */
package freemap.opentrail

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import freemap.data.Algorithms

import java.text.DecimalFormat

class PoiSearchActivity: RecyclerViewActivity() {
    private lateinit var recyclerView: RecyclerView
    private var url: String? = null
    /**
     * Kept in the adapter's row order, so a row index picks the matching feature.
     */
    private var distFeatures: List<Pair<Feature, Double>> = listOf()
    private var storeInSharedPois = false


    private var downloader: GeoJsonDownloader? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        url = intent.getStringExtra("url")
        storeInSharedPois = intent.getBooleanExtra("storeInSharedPois", false)

        recyclerView = findViewById(R.id.recyclerView)
        val adapter = recyclerView.adapter as PoiAdapter
        // GeoJSON points store longitude at index 0 and latitude at index 1, which is why the
        // bundle reads them swapped.
        adapter.onListItemClick = {
            val intent = Intent()
            val b = bundleOf(
                "lat" to distFeatures[it].first.geometry.coordinates[1],
                "lon" to distFeatures[it].first.geometry.coordinates[0],
                "name" to distFeatures[it].first.properties.text,
                "featuretype" to distFeatures[it].first.properties.featuretype
            )
            intent.putExtras(b)
            setResult(RESULT_OK, intent)
            finish()
        }


        populate()
    }

    /**
     * Closes any open download dialog before the activity pauses.
     */
    override fun onPause() {
        downloader?.dismissDialog()
        super.onPause()
    }

    fun populate() {

        // With storeInSharedPois, a non-empty shared collection is reused without downloading, and
        // a fresh download is stored there for later visits; otherwise each visit downloads again.
        if(storeInSharedPois) {
            if(Shared.featureCollection.features.isNotEmpty()) {
                doPopulate(Shared.featureCollection)
            } else {
                fetchPoiData {
                    Shared.featureCollection = it
                    doPopulate(Shared.featureCollection)
                }
            }
        } else {
            fetchPoiData(this::doPopulate)
        }
    }

    private fun fetchPoiData(successFunction: (FeatureCollection) -> Unit) {

        showProgressBar(true)
        // The download only starts when a url extra was given. On error, a dialog offers OK, which
        // ends the activity with RESULT_CANCELED.
        url?.let { downloadUrl ->
            downloader = GeoJsonDownloader(this, downloadUrl,
                { showProgressBar(false) },
                successFunction,
                {
                    AlertDialog.Builder(this).setPositiveButton("OK") { _, _ ->
                        setResult(RESULT_CANCELED)
                        finish()
                    }.setMessage("Error downloading data. $it").show()
                })

            downloader?.download()
        }

    }

    private fun doPopulate(featureCollection: FeatureCollection) {
        // convert to Pair<Feature, Double>, distance from the current position
        val feats = featureCollection.features.filter { it.properties.text != null && it.properties.text != "" && it.properties.featuretype != "unknown" }.map {
            Pair(
                it,
                Algorithms.haversineDist(Shared.lon, Shared.lat, it.geometry.coordinates[0], it.geometry.coordinates[1])
            )
        }.toMutableList()


        val adapter = recyclerView.adapter as PoiAdapter

        if(feats.size>1) {
            feats.sortBy { it.second }
        }

        distFeatures = feats

        val decFormat = DecimalFormat("#.##")

        val titles = feats.map { it.first.properties.text }
        // The distance is scaled by 0.001 and shown with up to two decimals, for example 1234.5
        // becomes "1.23 km" and 500 becomes "0.5 km".
        val descriptions = feats.map { it.first.properties.featuretype + ", distance: " + decFormat.format(it.second * 0.001) + " km" }

        adapter.updateData(titles, descriptions)

    }

}
