package kotlinx.android.synthetic.main.view_menu_item.view

import android.view.View
import android.widget.TextView
import com.parkgenius.ParkGenius.R

/**
 * The views of layout view_menu_item: its one text, whose id is title (the bottom sheets read it
 * by that id too).
 */
val View.nameText: TextView
    get() = findViewById(R.id.title)
