package io.parking.core.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.material.button.MaterialButton;

/**
 * A full-width button that shows a spinner instead of its text while work is in flight. The text
 * comes from android:text in the layout or from setButtonText; clicks are taken from getButton().
 */
public class LoadingButton extends FrameLayout {
    private static final int[] ATTRS = {android.R.attr.text};

    private final Button button;
    private final ProgressBar progressBar;
    private String buttonText = "";
    private boolean loading;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new MaterialButton(context);
        addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // above the button's own elevation
        progressBar.setElevation(100f);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        CharSequence text = a.getText(0);
        a.recycle();
        setButtonText(text == null ? null : text.toString());
    }

    public Button getButton() {
        return button;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String text) {
        buttonText = text == null ? "" : text;
        button.setText(loading ? "" : buttonText);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * While loading the button keeps its size but shows no text and takes no clicks.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        button.setClickable(!loading);
        button.setText(loading ? "" : buttonText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
