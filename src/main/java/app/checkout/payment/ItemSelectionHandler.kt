package app.checkout.payment

import app.ui.dialog.BottomSheetBuilder

import com.google.android.material.bottomsheet.a_2

class ItemSelectionHandler(
        private val controller: ConfirmPaymentController,
        private val builder: BottomSheetBuilder,
        private val saved: Boolean
): ((a_2, Int) -> Unit) {
    override fun invoke(sheet: a_2, position: Int) = onItemSelected(sheet, position)

    fun onItemSelected(bottomSheet: a_2, position: Int) {
        // The position indexes builder.items, so it must fall within that list. The sheet argument
        // is not read.
        controller.selectPaymentMethod(builder.items[position], saved)
    }
}
