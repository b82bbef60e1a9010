package app.ui

import androidx.recyclerview.widget.RecyclerView
import of.o_2
import og.b_2

/**
 * An adapter that provides an item list subject
 */
abstract class ItemListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val itemsSubject: b_2<T> = b_2.Q()
    /**
     * Outside callers see only the o_2 type; the b_2 reference stays protected.
     */
    val items: o_2<T> = itemsSubject
}
