package freemap.opentrail

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Looks up the title and description views once, so binding a row only sets their text.
 */
class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val tvTitle: TextView = view.findViewById(R.id.tvListItemTitle)
    val tvDescription: TextView = view.findViewById(R.id.tvListItemDescription)

}
