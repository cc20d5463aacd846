/*
 * Auto-complete text field that can pin its caret to the end of its content. Once the flag is set,
 * each move of a collapsed caret is sent back to the end of the text.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class LastInputEditText extends AppCompatAutoCompleteTextView {

    private boolean cursorAtEnd;

    public LastInputEditText(Context context) {
        super(context);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Only a collapsed caret is moved. A range selection, where start differs from end, is
        // left alone so text can still be selected.
        if (selStart == selEnd) {
            if (cursorAtEnd) {
                setSelection(getText().length());
            }
        }
    }

    /**
     * 限定光标只能在内容末尾
     */
    public void setSelection(boolean cursorAtEnd) {
        this.cursorAtEnd = cursorAtEnd;
    }
}
