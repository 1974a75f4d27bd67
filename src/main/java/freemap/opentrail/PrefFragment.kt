/*
 * Settings screen built from the preferences XML resource.
 */
package freemap.opentrail

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

class PrefFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }
}
