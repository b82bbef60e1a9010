/*
 * Typed getters for the support layout's app bar and list; each read searches the receiver's view
 * tree by id again.
 */
package kotlinx.android.synthetic.main.view_support.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.parkgenius.ParkGenius.R

/**
 * The views of layout view_support, by id.
 */
val View.appBarLayout: AppBarLayout
    get() = findViewById(R.id.appBarLayout)

val View.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)
