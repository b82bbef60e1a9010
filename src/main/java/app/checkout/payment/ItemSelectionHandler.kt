/*
 * Forwards the item picked in a bottom sheet, together with the saved flag, to
 * ConfirmPaymentController as the chosen payment method.
 */
package app.checkout.payment

import app.ui.dialog.BottomSheetBuilder

import com.google.android.material.bottomsheet.BottomSheetDialog

class ItemSelectionHandler(
        private val controller: ConfirmPaymentController,
        private val builder: BottomSheetBuilder,
        private val saved: Boolean
): ((BottomSheetDialog, Int) -> Unit) {
    override fun invoke(sheet: BottomSheetDialog, position: Int) = onItemSelected(sheet, position)

    fun onItemSelected(bottomSheet: BottomSheetDialog, position: Int) {
        // position indexes builder.items directly, so it must lie within that list's bounds.
        controller.handlePaymentMethod(builder.items[position], saved)
    }
}
