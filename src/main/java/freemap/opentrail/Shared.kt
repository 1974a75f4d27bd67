/*
 * Process-wide state kept while the app runs: cached features, annotations and the position used
 * for distances.
 */
package freemap.opentrail

object Shared {
    var featureCollection = FeatureCollection("FeatureCollection", arrayOf()) // PoI features
    var annotations = FeatureCollection("FeatureCollection", arrayOf())
    var lon = -0.72
    var lat = 51.05

    /**
     * After this, a shared-cache search downloads again.
     */
    fun clearPois() {
        featureCollection = FeatureCollection("FeatureCollection", arrayOf())
    }
}
