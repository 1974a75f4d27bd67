/*
 * Holds one typed feature with its properties and point geometry.
 */
package freemap.opentrail

data class Feature(val type:String, val properties: Properties, val geometry: PointGeometry)
