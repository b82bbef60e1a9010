package app.ui

import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * An adapter that provides an item list subject
 */
abstract class ItemListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val itemsSubject: PublishSubject<T> = PublishSubject.create()
    /**
     * Outside callers see only the Observable type; the subject stays protected.
     */
    val items: Observable<T> = itemsSubject
}
