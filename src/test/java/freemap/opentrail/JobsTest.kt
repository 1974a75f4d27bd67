/*
 * Runs each user-facing job end to end under Robolectric, against a Python server started once per
 * class on a free port. reset puts the global Shared at a fixed position and points the server
 * preference at that server before every test. start builds MainActivity, and menu drives the
 * options menu as a tap would. waitFor pumps the main looper until a condition holds, so download
 * callbacks get to run. Other helpers read back dialogs, notifications and list rows, post seeds
 * notes straight over HTTP, and fix moves the clock and simulates a GPS location.
 */
package freemap.opentrail

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration

/** Each job as the user runs it: from MainActivity's menu, against stubs/server.py on a free port. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    companion object {
        /**
         * Binding port 0 gets a free port from the system. The socket is closed at once so the
         * script can bind the same port.
         */
        private val port = ServerSocket(0).use { it.localPort }
        val server = "http://localhost:$port"
        private lateinit var process: Process

        @BeforeClass @JvmStatic fun startServer() {
            // The script's output and errors go together into target/server.log. The command and
            // the paths are resolved from the working directory.
            process = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true)
                .redirectOutput(File("target/server.log")).start()
            // Tries to connect up to 100 times, 100 ms apart (about 10 s). The return leaves
            // startServer at the first success; if none succeeds, tests go on and fail at their
            // own requests.
            repeat(100) { try { Socket("localhost", port).close(); return } catch (e: Exception) { Thread.sleep(100) } }
        }

        @AfterClass @JvmStatic fun stopServer() { process.destroy() }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Shared is a global object whose state outlives each test, so it is reset here. The expected
     * POI distances and the note's position depend on -0.72, 51.05.
     */
    @Before fun reset() {
        Shared.clearPois()
        Shared.annotations = FeatureCollection("FeatureCollection", arrayOf())
        Shared.lon = -0.72
        Shared.lat = 51.05
        setServer(server)
    }

    /**
     * commit writes synchronously, so the next request made by the activity already sees the new
     * URL.
     */
    private fun setServer(url: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverUrl", url).commit()

    /**
     * Up to 400 rounds 25 ms apart, about 10 s. Each round first runs tasks posted to the main
     * looper, such as download callbacks; the method throws if the condition never holds.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The RoboMenu is filled by the activity's own onCreateOptionsMenu, so finding an item by
     * title gives the index ID that onOptionsItemSelected expects.
     */
    private fun MainActivity.menu(title: String) {
        val menu = RoboMenu(this)
        onCreateOptionsMenu(menu)
        onOptionsItemSelected(menu.findMenuItem(title))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.text() = findViewById<TextView>(R.id.tvMain).text.toString()

    /**
     * Returns the latest dialog across the whole run, so callers compare it with an earlier one to
     * spot a new dialog.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun message() = dialog()?.let { shadowOf(it).message?.toString() }

    private fun post(text: String, lon: Double, lat: Double) {
        val c = URL("$server/notes").openConnection() as HttpURLConnection
        c.doOutput = true
        // The form body is sent unencoded. Reading the input stream makes the request complete,
        // and it throws on an HTTP error status.
        c.outputStream.use { it.write("action=create&text=$text&annotationType=1&lon=$lon&lat=$lat".toByteArray()) }
        c.inputStream.close()
    }

    private fun findPoi(main: MainActivity): PoiSearchActivity {
        main.menu("Find POI")
        // Builds the search activity from the intent MainActivity started for a result, so the
        // search gets that intent's url and storeInSharedPois extras.
        return Robolectric.buildActivity(PoiSearchActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    /** The rows that the list shows, each as "title | description"; a tap on row i clicks it. */
    private fun rows(poi: PoiSearchActivity, tap: Int = -1): List<String> {
        val rv = poi.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        val adapter = rv.adapter as PoiAdapter
        // Binds each row into a fresh holder straight through the adapter. A tap clicks that
        // holder's view, which is how a row's result is returned.
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(rv, 0)
            adapter.bindViewHolder(holder, i)
            if (i == tap) holder.view.performClick()
            "${holder.tvTitle.text} | ${holder.tvDescription.text}"
        }
    }

    @Test fun settingsShowTheServerUrlAndKeepAChange() {
        // Clearing the preferences makes the settings screen show its default URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val main = start()
        main.menu("Settings")
        val pref = (main.supportFragmentManager.findFragmentById(android.R.id.content) as PrefFragment)
            .findPreference<EditTextPreference>("serverUrl")!!
        assertEquals("http://localhost:8080", pref.text)
        // Setting the preference's text saves it to the default preferences under the serverUrl
        // key.
        pref.text = "http://localhost:9090"
        assertEquals("http://localhost:9090", PreferenceManager.getDefaultSharedPreferences(app).getString("serverUrl", null))
    }

    @Test fun userGuideShowsTheBundledPage() {
        val main = start()
        main.menu("User guide")
        val guide = Robolectric.buildActivity(UserGuideActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val wv = guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/userguide.html", shadowOf(wv).lastLoadedUrl)
        assertTrue(guide.assets.open("userguide.html").bufferedReader().readText().contains("Find POI"))
    }

    @Test fun findPoiListsNearestFirstAndReturnsTheTappedOne() {
        val main = start()
        val poi = findPoi(main)
        waitFor { rows(poi).isNotEmpty() }
        assertEquals(listOf("The Red Lion | pub, distance: 0.48 km", "St Mary's Church | church, distance: 0.89 km",
            "Hill Top | peak, distance: 2.63 km"), rows(poi))
        // Row 1 is St Mary's Church. receiveResult hands the search activity's result code and
        // intent to MainActivity's onActivityResult.
        rows(poi, tap = 1)
        shadowOf(main).receiveResult(Intent(main, PoiSearchActivity::class.java),
            shadowOf(poi).resultCode, shadowOf(poi).resultIntent)
        // MainActivity writes latitude before longitude.
        assertTrue(main.text(), main.text().contains("POI: St Mary's Church (church) at 51.045, -0.73"))

        setServer("http://localhost:1") // a second search at the same position must not download
        assertEquals(3, rows(findPoi(main)).size)
    }

    @Test fun findPoiDownloadErrorsShowADialogAndCancel() {
        // Nothing listens on port 1, so the connection is refused; the /missing path gives a 404.
        for ((url, error) in listOf("http://localhost:1" to "Check you have an internet connection.",
                "$server/missing" to "HTTP code 404")) {
            setServer(url)
            val main = start()
            val before = main.text()
            // The latest dialog persists across loop rounds and tests, so waitFor requires a
            // different dialog with the error prefix.
            val last = dialog()
            val poi = findPoi(main)
            waitFor { dialog() != last && message()?.startsWith("Error downloading data. ") == true }
            assertTrue(message()!!, message()!!.contains(error))
            // Confirming the error dialog must finish the search with RESULT_CANCELED and leave
            // the main text unchanged.
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(poi.isFinishing)
            assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(poi).resultCode)
            assertEquals(before, main.text())
        }
    }

    /**
     * Fills in the add-note dialog and confirms it. It then waits until a newer dialog replaces it
     * and returns that dialog's message, or null if there is none.
     */
    private fun addNote(main: MainActivity, text: String): String? {
        main.menu("Add note")
        val dlg = dialog()!!
        dlg.findViewById<EditText>(R.id.etAddNote).setText(text)
        // Spinner position 1 is expected to be listed as type 2.
        dlg.findViewById<Spinner>(R.id.spAddNote).setSelection(1)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { dialog() != dlg }
        return message()
    }

    @Test fun addNotePostsItAndListsItOnTheMainScreen() {
        val main = start()
        val msg = addNote(main, "Stile broken")!!
        // A success message has the form "Successfully added with ID n", and n must be a positive
        // integer.
        val id = msg.removePrefix("Successfully added with ID ")
        assertTrue(msg, id.toInt() > 0)
        assertTrue(main.text(), main.text().contains("Stile broken (type 2)"))
        // The box from -0.73,51.04 to -0.71,51.06 encloses the reset position -0.72, 51.05, where
        // the note is expected to be stored.
        val served = URL("$server/notes?bbox=-0.73,51.04,-0.71,51.06").readText()
        assertTrue(served, served.contains("\"text\": \"Stile broken\", \"featuretype\": \"2\", \"id\": $id"))
    }

    @Test fun addNoteWithEmptyTextIsRefused() {
        val main = start()
        // The server refuses empty text with HTTP 400, and nothing is added to Shared.
        assertTrue(addNote(main, "")!!.startsWith("ERROR HTTP code 400. "))
        assertEquals(0, Shared.annotations.features.size)
    }

    private fun fix(lon: Double, lat: Double) {
        // Clearing the notes makes waitFor below return only after this fix's own download has
        // stored notes. A fix with no notes in range would time out.
        Shared.annotations = FeatureCollection("FeatureCollection", arrayOf())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // past the 5 s between fixes
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { longitude = lon; latitude = lat; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        waitFor { Shared.annotations.features.isNotEmpty() }
    }

    private fun alerts() = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).message.toString() }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) }

    @Test fun aFixNearANoteAlertsTheWalker() {
        post("Bull in field", 2.0, 53.0)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start()
        // About 33.4 m north (0.0003° of latitude) and 20.1 m east (0.0003° × cos 53° of
        // longitude) of the note, roughly 39 m in all, so within 100 m.
        fix(2.0003, 53.0003)
        assertEquals("Bull in field", message())
        assertEquals(listOf("New note: Bull in field"), notifications())
        // The notification's pending intent must reopen MainActivity.
        val opens = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertTrue(main.text(), main.text().contains("Position: 2.0003, 53.0003") && main.text().contains("Bull in field"))
    }

    @Test fun eachNoteWithin100mAlertsOnce() {
        post("Gate locked", 1.0, 52.0)
        // About 34 m east and 33 m north of Gate locked, roughly 48 m, so within 100 m. Steep drop
        // at 1.01 is about 685 m east (0.01° × cos 52°), so it must not alert.
        post("Path flooded", 1.0005, 52.0003)
        post("Steep drop", 1.01, 52.0)
        val main = start() // no permission yet: the app asks for it and listens once it is granted
        // The activity must have asked for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivers a granted result the way the system would, which makes MainActivity start GPS.
        main.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        fix(1.0, 52.0)
        assertEquals(listOf("Gate locked", "Path flooded"), alerts().sorted())
        assertEquals(2, notifications().size)
        // At 1.0003 both nearby notes are still within 100 m (about 21 m and 36 m), but they were
        // alerted already. At 1.03 every note is over 1 km away.
        fix(1.0003, 52.0)
        fix(1.03, 52.0)
        // The counts are unchanged, so neither the repeated nearby fix nor the distant one alerted
        // again.
        assertEquals(2, alerts().size)
        assertEquals(2, notifications().size)
    }
}
