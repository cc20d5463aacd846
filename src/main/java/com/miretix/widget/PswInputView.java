/*
 * A numeric EditText that shows a fixed number of entry boxes, separated by dividers, with a mask
 * sign drawn in each filled box. The real text is transparent and the cursor hidden, so what the
 * user sees is painted in onDraw. onTextChanged records the length for drawing and tells the
 * listener once the length equals bitCount.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.miretix.library.R;

public class PswInputView extends AppCompatEditText {
    private TextPaint textPaint;
    private int textSize;
    private Paint dividerPaint;
    /**
     * Resource id used two ways: as a color for the line paint and as a bitmap for a divider
     * image.
     */
    private final int dividerRes;
    private final int dividerSize;
    private final int dividerPadding;
    private int inputLength, bitCount;

    private String hideSign;

    private OnPswInputViewListener listener;

    public PswInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PswInputView);
        dividerRes = typedArray.getResourceId(R.styleable.PswInputView_pivDivider, 0);
        dividerSize = typedArray.getDimensionPixelSize(R.styleable.PswInputView_pivDividerSize, 1);
        dividerPadding = typedArray.getDimensionPixelSize(R.styleable.PswInputView_pivDividerPadding, 0);
        hideSign = typedArray.getString(R.styleable.PswInputView_pivHideSign);
        // Number of digits and boxes; defaults to 4 and also caps the input length.
        bitCount = typedArray.getInt(R.styleable.PswInputView_pivBitCount, 4);
        typedArray.recycle();
        // An absent or empty attribute falls back to "*".
        if (TextUtils.isEmpty(hideSign))
            hideSign = "*";

        int textColor = getCurrentTextColor();
        // Captured once, so changing the text size later does not resize the masks.
        textSize = (int) getTextSize();
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint(TextPaint.ANTI_ALIAS_FLAG);
        // getColor throws when dividerRes is 0 or not a color; the exception is dropped and the
        // paint keeps its default color.
        try {
            dividerPaint.setColor(ContextCompat.getColor(getContext(), dividerRes));
        } catch (Exception e) {
        }
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setStrokeWidth(dividerSize);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER_VERTICAL);
        // The typed digits are transparent, so only the masks and dividers appear.
        setTextColor(getResources().getColor(android.R.color.transparent));
        setCursorVisible(false);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(bitCount)});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        canvas.save();
        // Integer division: width 400 with 4 boxes gives 100, and dividers fall at x = 100, 200
        // and 300.
        int boxWidth = width / bitCount;
        for (int i = 1; i < bitCount; i++) {
            int xIndex = i * boxWidth;
            // decodeResource returns null when dividerRes is not a bitmap, which selects the plain
            // line.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    dividerRes);

            if (bitmap == null) {
                /** 绘制分割线 */
                canvas.drawLine(xIndex, dividerPadding / 2, xIndex, height - dividerPadding / 2, dividerPaint);
            } else {
                /** 绘制分割线图片 */
                canvas.drawBitmap(bitmap, xIndex, 0, dividerPaint);
            }
        }
        for (int i = 0; i < inputLength; i++) {
            int xIndex = i * boxWidth;
            String subStr = hideSign;
            // Box center minus a quarter of the text size: box 1 with width 100 and text size 40
            // gives (100 + 200) / 2 - 10 = 140.
            int fontWidth = (xIndex + (i + 1) * boxWidth) / 2 - textSize / 4;
            // Baseline at the vertical middle shifted down: height 100 and text size 40 give (40 +
            // 100) / 2 = 70.
            canvas.drawText(subStr, fontWidth, (textSize + height) / 2, textPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore,
                                 int lengthAfter) {
        inputLength = text.length();
        invalidate();
        // Fires whenever a change leaves the text at exactly bitCount characters, including an
        // edit that keeps it full.
        if (listener != null && inputLength == bitCount) {
            listener.onFinish(text);
        }
    }

    public void setOnPswInputViewListener(OnPswInputViewListener listener) {
        this.listener = listener;
    }

    public interface OnPswInputViewListener {
        void onFinish(CharSequence text);
    }
}
