/*
 * Shows the walker's GPS position, a chosen POI and the notes near that position in one text view,
 * and alerts each nearby note once. GPS updates start only once fine-location permission is held,
 * either when the activity is created or after the permission result arrives. Each fix updates
 * Shared's coordinates, clears the stored POIs and downloads notes around the new position. Menu
 * items, matched by their index, open the POI search (whose result comes back through
 * onActivityResult), the add-note dialog, the settings fragment and the user guide. refresh
 * rebuilds the text from Shared and poi after every change.
 */
package freemap.opentrail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import freemap.data.Algorithms

class MainActivity : AppCompatActivity(), LocationListener {
    private lateinit var alertDisplay: AlertDisplay
    /**
     * IDs of notes already alerted. add returns false for a repeat, so each note alerts at most
     * once while this activity instance lives.
     */
    private val alerted = mutableSetOf<String>()
    private var poi = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        alertDisplay = AlertDisplay(this)
        // Settings are shown over the main screen, whose own views are hidden meanwhile.
        supportFragmentManager.addOnBackStackChangedListener {
            // Any back-stack entry means the settings fragment is showing, so the main layout is
            // hidden until the stack is empty again.
            findViewById<View>(R.id.main).visibility = if(supportFragmentManager.backStackEntryCount > 0) View.INVISIBLE else View.VISIBLE
        }
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startGps()
        } else {
            // The request code is 0, but onRequestPermissionsResult ignores it and reads only the
            // first grant result.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull makes an empty result array, as from a cancelled request, leave GPS off
        // instead of throwing.
        if(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startGps()
        }
    }

    /**
     * Asks for a fix at most every 5000 ms and 10 m, with this activity as the listener.
     */
    private fun startGps() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, this)
    }

    /**
     * Each fix moves Shared's position, drops the POIs found around the old one and downloads the
     * notes around the new one; notes within 100 m alert once each.
     */
    override fun onLocationChanged(location: Location) {
        Shared.lon = location.longitude
        Shared.lat = location.latitude
        Shared.clearPois()
        GeoJsonDownloader(this, serverUrl() + "/notes?bbox=" + bboxAround(),
            {},
            {
                Shared.annotations = it
                // coordinates[0] is longitude and [1] is latitude, matching haversineDist's
                // argument order. Because of the short-circuit &&, alerted.add runs only for notes
                // within 100 m, so a far note stays unmarked and can still alert later when the
                // walker gets close.
                it.features.filter { f ->
                    Algorithms.haversineDist(location.longitude, location.latitude, f.geometry.coordinates[0], f.geometry.coordinates[1]) <= 100 && alerted.add(f.properties.id)
                }.forEach { f -> alertDisplay.display(f.properties.text, f.properties.id.toInt()) }
                refresh()
            },
            {}, false).download()
        // Shows the new position at once; the download's success callback refreshes again once the
        // notes arrive.
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item IDs are the list indexes 0 to 3, which onOptionsItemSelected matches, so reordering
        // this list changes which action each title runs.
        listOf("Find POI", "Add note", "Settings", "User guide").forEachIndexed { i, title -> menu.add(0, i, i, title) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            0 -> startActivityForResult(Intent(this, PoiSearchActivity::class.java)
                .putExtra("url", serverUrl() + "/pois?bbox=" + bboxAround())
                .putExtra("storeInSharedPois", true), 0)
            // The callback appends the posted note to Shared.annotations locally, with its type as
            // a string and an empty ID, so it shows without a new download. The next fix replaces
            // the whole collection.
            1 -> AddNoteDialogFragment(this, serverUrl() + "/notes", this::showProgressBar) { lon, lat, type, text ->
                Shared.annotations = FeatureCollection("FeatureCollection",
                    Shared.annotations.features + Feature("Feature", Properties(text, type.toString(), ""), PointGeometry("Point", doubleArrayOf(lon, lat))))
                refresh()
            }.show(supportFragmentManager, "addNote")
            // Adding to the back stack triggers the visibility listener set in onCreate, and Back
            // returns to the main screen.
            2 -> supportFragmentManager.beginTransaction().replace(android.R.id.content, PrefFragment()).addToBackStack(null).commit()
            3 -> startActivity(Intent(this, UserGuideActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK && data != null) {
            // A missing lat or lon extra reads as 0.0, and a missing string reads as "null".
            poi = "${data.getStringExtra("name")} (${data.getStringExtra("featuretype")}) at ${data.getDoubleExtra("lat", 0.0)}, ${data.getDoubleExtra("lon", 0.0)}"
            refresh()
        }
    }

    /** The 0.1 by 0.1 degree box around Shared's position, in which POIs and notes are fetched. */
    private fun bboxAround() = BoundingBox(Shared.lon, Shared.lat, 0.1, 0.1).getBboxString()

    /**
     * Read on every call, so a URL changed in settings applies to the next request. A null
     * preference falls back to the bundled resource.
     */
    private fun serverUrl() = PreferenceManager.getDefaultSharedPreferences(this).getString("serverUrl", null) ?: getString(R.string.serverUrl)

    fun showProgressBar(doShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (doShow) View.VISIBLE else View.GONE
    }

    private fun refresh() {
        // The whole text is rebuilt each time, so it always mirrors Shared and poi as they are
        // now.
        findViewById<TextView>(R.id.tvMain).text = "Position: ${Shared.lon}, ${Shared.lat}\nPOI: $poi\nNotes:\n" +
            Shared.annotations.features.joinToString("\n") { "${it.properties.text} (type ${it.properties.featuretype})" }
    }
}
