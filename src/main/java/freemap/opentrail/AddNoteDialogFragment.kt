/*
 * Shows a dialog for typing a note and picking its type, then posts it with the position held in
 * Shared to the annotation URL. The OK handler shows the progress bar and sends the form. The
 * response hides the bar again. On success it shows the returned ID and passes the posted values
 * to addAnnCallback; on failure it shows the HTTP status and message.
 */
package freemap.opentrail

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

/**
 * showProgressBar is called with true before the request and false when it ends; addAnnCallback
 * takes lon, lat, type and text.
 */
class AddNoteDialogFragment(val ctx: Context,
                            private val annotationUrl:String,
                            val showProgressBar: (Boolean)->Unit,
                            val addAnnCallback: (Double, Double,Int,String)->Unit):DialogFragment() {


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view=LayoutInflater.from(ctx).inflate(R.layout.add_note,null)

        val dialog=AlertDialog
            .Builder(ctx)
            .setView(view)
            .setNegativeButton("Cancel",null)
            .setPositiveButton("OK") { _, _ ->
                val lon=Shared.lon
                val lat=Shared.lat
                val txt=view.findViewById<EditText>(R.id.etAddNote).text.toString()
                // Spinner positions start at zero, so adding 1 makes the first entry send type 1,
                // the second type 2, and so on.
                val annotationType=view.findViewById<Spinner>(R.id.spAddNote).selectedItemPosition+1

                showProgressBar(true)

                annotationUrl.httpPost(
                    listOf(
                        Pair("action","create"),
                        Pair("text", txt),
                        Pair("annotationType", annotationType),
                        Pair("lon", lon),
                        Pair("lat",lat))).response { _, httpResponse, result ->
                            showProgressBar(false)
                            // Both branches run only after showProgressBar(false), so the bar is
                            // hidden whatever the outcome.
                            when(result) {
                                is Result.Success -> {
                                    AlertDialog
                                        .Builder(ctx)
                                        .setPositiveButton("OK",null)
                                        .setMessage("Successfully added with ID ${String(result.get(),Charsets.UTF_8)}")
                                        .show()
                                    // Runs only on success, with the same values that were posted,
                                    // so the caller can add the note without downloading again.
                                    addAnnCallback(lon,lat,annotationType,txt)

                                }

                                is Result.Failure -> {
                                    AlertDialog
                                        .Builder(ctx)
                                        .setPositiveButton("OK",null)
                                        .setMessage("ERROR HTTP code ${httpResponse.statusCode}. details ${httpResponse.responseMessage}")
                                        .show()
                                }
                            }

                        }
            }.create()

        return dialog
    }
}
