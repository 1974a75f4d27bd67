/*
 * Point geometry with a type name and a coordinate array.
 */
package freemap.opentrail

data class PointGeometry(val type: String, val coordinates: DoubleArray)
