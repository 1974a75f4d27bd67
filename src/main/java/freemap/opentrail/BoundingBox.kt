/*
 * Builds a min-lon,min-lat,max-lon,max-lat string from a centre and size.
 */
package freemap.opentrail

data class BoundingBox(private val lon:Double,private val lat:Double, private val width:Double, private val height:Double) {
    fun getBboxString()= "${lon-0.5*width},${lat-0.5*height},${lon+0.5*width},${lat+0.5*height}"
}
