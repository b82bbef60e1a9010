package app.ui.dialog

import android.content.Context

/**
 * An action sheet: rows and Cancel, no header. The caller sets the items and listener and shows
 * build() itself.
 */
fun actionSheet(context: Context, init: BottomSheetBuilder.() -> Unit): BottomSheetBuilder =
    BottomSheetBuilder(context).apply { layoutResId = null }.apply(init)

/**
 * An alert sheet: a title and body header over the rows and Cancel. The caller shows build().
 */
fun alertSheet(context: Context, init: BottomSheetBuilder.() -> Unit): BottomSheetBuilder =
    BottomSheetBuilder(context).apply(init)
