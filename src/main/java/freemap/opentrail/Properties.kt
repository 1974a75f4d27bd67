/*
 * Name, feature type and id of one feature.
 */
package freemap.opentrail

data class Properties(val text: String, val featuretype: String, val id: String)
