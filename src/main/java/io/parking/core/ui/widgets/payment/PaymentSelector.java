package io.parking.core.ui.widgets.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.parkgenius.ParkGenius.R;

import app.payments.options.PaymentMethod;
import app.styleable.ViewIds;

/**
 * The chosen payment method as one tappable row: its icon, title and subtitle, and a caret that
 * says the row opens the method list. With no method it asks the user to pick one.
 */
public class PaymentSelector extends LinearLayout {

    /** How much of a method's description a screen shows. */
    public enum DisplayType { SHORT, NORMAL, LONG }

    @Nullable
    private PaymentMethod paymentItem;

    public PaymentSelector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_payment_selector, this, true);
        setClickable(true);
        bind();
    }

    @Nullable
    public PaymentMethod getPaymentItem() {
        return paymentItem;
    }

    public void setPaymentItem(@Nullable PaymentMethod paymentItem) {
        this.paymentItem = paymentItem;
        bind();
    }

    public void setCaretVisibility(int visibility) {
        findViewById(ViewIds.INSTANCE.getSelectorCaret()).setVisibility(visibility);
    }

    private void bind() {
        ImageView icon = findViewById(ViewIds.INSTANCE.getSelectorIcon());
        TextView title = findViewById(ViewIds.INSTANCE.getSelectorTitle());
        TextView subtitle = findViewById(ViewIds.INSTANCE.getSelectorSubtitle());
        if (paymentItem == null) {
            icon.setImageResource(R.drawable.ic_credit_card);
            title.setText(R.string.select_payment);
            subtitle.setText("");
            return;
        }
        icon.setImageDrawable(paymentItem.getIcon(getContext()));
        String text = paymentItem.getTitle(getContext());
        String detail = paymentItem.getSubtitle(DisplayType.NORMAL, getContext());
        title.setText(text.isEmpty() ? detail : text);
        subtitle.setText(text.isEmpty() ? "" : detail);
    }
}
