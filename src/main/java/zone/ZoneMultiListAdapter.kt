/*
 * Backs a list of zones where each row shows a city, a state and a check mark for the zone's
 * selected flag. The adapter reads the caller's ArrayList directly. Changes to the list or to a
 * ZoneSelection's flag show only after the list redraws, such as after notifyDataSetChanged.
 */
package zone

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R

class ZoneMultiListAdapter(
    private val context: Context,
    private val dataSource: ArrayList<ZoneSelection>
) : BaseAdapter() {

    /**
     * Reuses the recycled row when the list offers one. Otherwise it inflates a new row, passing
     * the parent for layout params but not attaching it, since the list adds the row itself.
     */
    private fun inflateItemView(view: View?, parent: ViewGroup?): View {
        if (view != null) {
            return view
        } else {
            return inflater.inflate(R.layout.view_zone_multi_list_item, parent, false)
        }
    }

    private val inflater: LayoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    /**
     * Ids are positions, so they are not stable when items move.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val thisView = inflateItemView(convertView, parent)
        val item = getItem(position) as ZoneSelection
        thisView.findViewById<TextView>(R.id.cityName).text = item.getZone().location.city
        thisView.findViewById<TextView>(R.id.stateName).text = item.getZone().location.state

        // Both branches set the drawable and the tint, because a recycled row still holds the
        // previous row's image and filter.
        val checkImage = thisView.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)
        if (item.isSelected()) {
            checkImage.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check
                )
            )
            checkImage.setColorFilter(
                ContextCompat.getColor(context, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            checkImage.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.code_circle_filled
                )
            )
            checkImage.setColorFilter(
                ContextCompat.getColor(context, R.color.unselectedRadioButton),
                PorterDuff.Mode.SRC_IN
            )
        }
        return thisView
    }
}
