/*
 * Shows a vertical list of session rows, each hosting its own horizontal RecyclerView driven by a
 * new SessionsAdapter built from that row's SessionItem. Binding passes the row's view type,
 * sessions, header text, settings and both subjects down, so the child adapter draws every child
 * card as that one type. All child lists share one RecycledViewPool owned here. For list diffs, a
 * row's identity comes from its view type and session count, and content changes come from
 * whole-item equality.
 */
package app.session.active

import app.session.active.ActiveSessionsModel.SessionItem
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import app.session.ViewUtils
import app.ui.DiffListAdapter

class ActiveSessionsAdapter :
    DiffListAdapter<SessionItem, ActiveSessionsAdapter.ActiveSessionsViewHolder>(DIFF_CALLBACK) {
    /**
     * Shared by every row's child list, so a child holder scrolled out of one row can be reused in
     * another.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveSessionsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.active_session_child_item, parent, false)

        return ActiveSessionsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActiveSessionsViewHolder, position: Int) {
        val item = getItem(position)
        val resources = holder.childList.resources

        // Spacing comes from the list-item dimen and
        // falls back to 0 when resources are unavailable.
        val itemDecoration = SpaceItemDecoration(
            resources?.getDimension(R.dimen.history_list_item_space)?.toInt() ?: 0
        )
        // Decorations of this row's earlier binds go first, so the spacing is applied once.
        while (holder.childList.itemDecorationCount > 0) holder.childList.removeItemDecorationAt(0)

        // Types 2 and 3 show the header title and the spacing and hide the container; every other
        // type does the reverse.
        when (item.viewType) {
            2, 3 -> {
                ViewUtils.show(holder.titleView)
                holder.titleView.text = item.headerText
                ViewUtils.setVisible(holder.container, false)
                holder.childList.addItemDecoration(itemDecoration)
            }
            else -> {
                ViewUtils.hide(holder.titleView)
                ViewUtils.setVisible(holder.container, true)
                holder.childList.removeItemDecoration(itemDecoration)
            }
        }

        holder.childList.apply {
            // A new manager and adapter are set on each bind, so a recycled row never keeps the
            // previous item's children; prefetching four lets the first nested cards be prepared
            // before the row scrolls into view.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).apply {
                initialPrefetchItemCount = 4
            }
            adapter = SessionsAdapter(
                fixedItemType = item.viewType,
                sessions = item.sessions,
                headerText = item.headerText,
                settings = item.settings,
                clickSubject = item.clickSubject,
                timeSubject = item.timeSubject
            )
            setRecycledViewPool(recycledViewPool)
        }
    }

    class ActiveSessionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val childList: RecyclerView = itemView.findViewById(ViewIds.sessionChild)
        val titleView: TextView = itemView.findViewById(ViewIds.textView)
        val container: ConstraintLayout = itemView.findViewById(ViewIds.activeSessionView)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SessionItem>() {
            override fun areContentsTheSame(
                oldItem: SessionItem,
                newItem: SessionItem
            ): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: SessionItem,
                newItem: SessionItem
            ): Boolean {
                // Two null lists count as the same size. A type-2 row going from 3 to 4 sessions
                // counts as a new row, while one keeping 3 changed sessions is rebound after
                // areContentsTheSame fails.
                return oldItem.viewType == newItem.viewType &&
                        oldItem.sessions?.size == newItem.sessions?.size
            }
        }
    }
}
