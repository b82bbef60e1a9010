/*
 * Lists support menu entries in a RecyclerView and reports taps as SupportEventType values. Each
 * bound row pushes its item's event into clickSubject, and observers receive those events through
 * the throttled clicks stream. The contact-us entry is kept in contactUsItem and is appended
 * either here in init or later by the owner through menuItems.
 */
package support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.view_menu_item.view.*
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SupportMenuAdapter(context: Context, contactUsEnabled: Boolean?) : RecyclerView.Adapter<SupportMenuAdapter.MenuViewHolder>() {

    /**
     * Feeds clicks. For example, taps at 0, 400 and 1200 ms come out as events at 0 and 1200 ms,
     * and the 400 ms tap is dropped.
     */
    private val clickSubject = PublishSubject.create<SupportEventType>()

    // Ignores repeated taps within one second
    val clicks = clickSubject.throttleFirst(1000, TimeUnit.MILLISECONDS)

    /**
     * The row order is FAQ, terms and privacy, and contact-us, whenever it is added, always goes
     * last.
     */
    var menuItems: ArrayList<SupportMenuItem> = arrayListOf(
            SupportMenuItem(context.getString(R.string.faq), SupportEventType.FAQ),
            SupportMenuItem(context.getString(R.string.terms_and_conditions), SupportEventType.TERMS),
            SupportMenuItem(context.getString(R.string.privacy_policy), SupportEventType.PRIVACY))
    val contactUsItem = SupportMenuItem(context.getString(R.string.contact_us), SupportEventType.CONTACT_US)
    init {
        // Both null and false leave three rows, and only true adds the fourth.
        if (contactUsEnabled == true) {
            menuItems.add(contactUsItem)
        }
    }

    override fun getItemCount() = menuItems.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = menuItems[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_menu_item, parent, false)

        return MenuViewHolder(itemView)
    }

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SupportMenuItem) {
            itemView.nameText.text = item.name
            // The listener is set on every bind, so a recycled row reports the item it currently
            // shows rather than an earlier one.
            itemView.setOnClickListener {
                onItemClick(item, it)
            }
        }

        private fun onItemClick(item: SupportMenuItem, view: View) {
            clickSubject.onNext(item.event)
        }
    }

    data class SupportMenuItem(val name: String, val event: SupportEventType)

    enum class SupportEventType {
        FAQ,
        TERMS,
        PRIVACY,
        CONTACT_US
    }

}
