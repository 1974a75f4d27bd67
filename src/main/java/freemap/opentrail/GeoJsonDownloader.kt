/*
 * Fetches GeoJSON from a URL and parses it with Gson into a FeatureCollection through a Fuel
 * deserializer. Calling download starts the request. When it finishes, onLoaded runs first
 * whatever the outcome. Then the collection goes to callback on success, or an error message goes
 * to onError if showError is set.
 */
package freemap.opentrail

import android.app.AlertDialog
import android.content.Context
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class GeoJsonDownloader(private val ctx:Context,
                        private val url:String,
                        private val onLoaded:()->Unit,
                        private val callback:(FeatureCollection)->Unit,
                        private val onError:(String)->Unit,
                        val showError:Boolean=true) {
    private var dlg:AlertDialog?=null


    fun download() {

        val gson=Gson()
        url.httpGet().response(object : ResponseDeserializable<FeatureCollection> {
            override fun deserialize(reader: Reader): FeatureCollection? {
                // The anonymous TypeToken gives Gson the full target type, including the Feature
                // array it must fill.
                return gson.fromJson(reader,object:TypeToken<FeatureCollection>(){}.type)
            }
        }) { _, response, result ->

            this.onLoaded()
            when(result) {
                is Result.Failure -> {
                    if(showError) {
                        // A status of 400 or more means the server answered with an error. A lower
                        // status is reported as a connection problem. For example, 404 gives the
                        // HTTP message.
                        val errorMsg=if(response.statusCode>=400) {
                            "HTTP code ${response.statusCode}, details ${response.responseMessage}"
                        } else "Check you have an internet connection."

                        onError(errorMsg)
                    }

                }

                is Result.Success -> callback(result.get())

            }

        }

    }

    fun dismissDialog() {
        this.dlg?.dismiss()
    }
}
