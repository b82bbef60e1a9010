package io.parking.core.ui.widgets.codeentry;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Shows a verification code or PIN as a row of boxes, one character each (dots when
 * android:password is set). The number of boxes is android:maxLength. Typing goes to a hidden
 * EditText whose text the screen mirrors in with setCode; setCode and clear publish the code.
 */
public class CodeField extends View {
    // framework attributes in ascending id order, as obtainStyledAttributes wants them
    private static final int[] ATTRS = {android.R.attr.password, android.R.attr.maxLength};

    private final PublishSubject<String> changes = PublishSubject.create();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final boolean masked;
    private final int length;
    private String code = "";
    private boolean error;

    public CodeField(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        masked = a.getBoolean(0, false);
        length = a.getInt(1, 4);
        a.recycle();
        density = getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(28 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
    }

    public Observable<String> codeChanges() {
        return changes;
    }

    public Observable<String> textChanges() {
        return changes;
    }

    public void setCode(String code) {
        this.code = code.length() > length ? code.substring(0, length) : code;
        invalidate();
        changes.onNext(this.code);
    }

    public void clear() {
        setCode("");
    }

    /**
     * Empties the field and takes away the error mark, without publishing a change: an error the
     * screen shows for the last code stays until something is typed.
     */
    public void reset() {
        error = false;
        code = "";
        invalidate();
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) (56 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 12 * density;
        float box = Math.min((getWidth() - gap * (length - 1)) / length, 48 * density);
        float left = (getWidth() - box * length - gap * (length - 1)) / 2;
        float base = getHeight() - 4 * density;
        linePaint.setColor(error ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.DKGRAY);
        for (int i = 0; i < length; i++) {
            float x = left + i * (box + gap);
            canvas.drawLine(x, base, x + box, base, linePaint);
            if (i < code.length()) {
                if (masked) {
                    canvas.drawCircle(x + box / 2, getHeight() / 2f, 7 * density, textPaint);
                } else {
                    canvas.drawText(code.substring(i, i + 1), x + box / 2, base - 12 * density, textPaint);
                }
            }
        }
    }
}
