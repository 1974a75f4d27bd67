/*
 * Holds a typed array of features, the shape Gson fills from downloads.
 */
package freemap.opentrail

data class FeatureCollection(val type:String, val features:Array<Feature>)
