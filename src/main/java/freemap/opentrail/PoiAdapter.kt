/*
 * Shows point-of-interest rows, each a title over a description, and passes the tapped row's index
 * to onListItemClick. updateData copies in new lists and redraws; rows are inflated from the
 * listitem layout and held in ViewHolder.
 */
package freemap.opentrail

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class PoiAdapter : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Gets the tapped row's adapter position; when null, taps do nothing.
     */
    var onListItemClick: ((Int) -> Unit)? = null

    /**
     * The two lists are parallel by index, and the count comes from titles alone, so descriptions
     * must be at least as long.
     */
    private var titles = mutableListOf<String>()
    private var descriptions = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text=titles[position]
        holder.tvDescription.text=descriptions[position]
        holder.view.setOnClickListener{
            onListItemClick?.invoke(position)
        }
    }

    override fun getItemCount(): Int {
        return titles.size
    }


    fun updateData(titlesIn: List<String>, descriptionsIn: List<String>) {
        titles.clear()
        descriptions.clear()
        titles.addAll(titlesIn)
        descriptions.addAll(descriptionsIn)
        notifyDataSetChanged()
    }
}
