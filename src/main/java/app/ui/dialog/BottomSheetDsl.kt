/*
 * Both helpers configure a BottomSheetBuilder through init and build it;
 * createBottomSheetWithoutLayout clears the default header layout first, so init can still set
 * one.
 */
package app.ui.dialog

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

fun createBottomSheetWithoutLayout(
    context: Context,
    init: BottomSheetBuilder.() -> Unit
): BottomSheetDialog {
    return BottomSheetBuilder(context).apply {
        layoutResId = null
    }.apply(init).build()
}

fun createBottomSheet(
    context: Context,
    init: BottomSheetBuilder.() -> Unit
): BottomSheetDialog {
    return BottomSheetBuilder(context).apply(init).build()
}
