/*
 * Shows a list of icon-and-text options in a bottom sheet and reports the tapped one to the host
 * activity. newInstance stores the options as a Serializable argument, and onViewCreated reads
 * them back into OptionsAdapter. A tap on an option's text emits its text resource id through the
 * adapter's items stream. That id goes to the activity-scoped OptionsViewModel, and then the sheet
 * dismisses itself.
 */
package app.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.styleable.ViewIds
import app.ui.ItemListAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.parkgenius.ParkGenius.R
import java.io.Serializable

class OptionsBottomSheetFragment : BottomSheetDialogFragment() {
    companion object {

        fun newInstance(options: ArrayList<Option>) =
            OptionsBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    // An ArrayList is required because putSerializable needs a Serializable, which
                    // a plain List type does not promise.
                    putSerializable("options", options)
                }
            }
    }

    private var options: List<Option>? = null
    private lateinit var adapter: OptionsAdapter
    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_item_list_dialog, container, false)

    /**
     * Any pause, such as leaving the screen, closes the sheet.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // The root of the inflated layout must be the RecyclerView itself, or this cast throws.
        val recyclerView = rootView as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The view model is scoped to the activity so the activity sees the selection; without an
        // activity this throws.
        bottomSheetOptionsListViewModel = activity?.let {
            ViewModelProvider(
                it
            )[OptionsViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        arguments?.also {
            // Elements that are not Option are dropped; with no arguments, no adapter is set and
            // the list stays empty.
            val argOptions = it.getSerializable("options") as List<*>
            options = argOptions.filterIsInstance<Option>()
            adapter = OptionsAdapter(options!!)
            recyclerView.adapter = adapter
            adapter.items.subscribe { option ->
                bottomSheetOptionsListViewModel.select(option)
                dismiss()
            }
        }
    }

    /**
     * Both fields are resource ids: icon is a drawable and text is a string.
     */
    data class Option(val icon: Int, val text: Int) : Serializable

    private inner class OptionsAdapter(
        private val options: List<Option>
    ) : ItemListAdapter<Int>() {

        override fun getItemCount(): Int = options.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as OptionViewHolder
            holder.bind(options[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.fragment_twofactor_list_dialog_item,
                parent,
                false
            )
            return OptionViewHolder(view)
        }

        inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(option: Option) = with(itemView) {
                findViewById<TextView>(ViewIds.optionTextView).text = getString(option.text)
                findViewById<ImageView>(ViewIds.optionIconView)
                    .setImageDrawable(
                        ContextCompat.getDrawable(context, option.icon)
                    )
                // Only the text view is clickable, and the emitted value is the text id, so
                // options that share a text id cannot be told apart.
                findViewById<TextView>(ViewIds.optionTextView).setOnClickListener {
                    itemsSubject.onNext(option.text)
                }
            }
        }
    }
}
