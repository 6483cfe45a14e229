/*
 * The label and hint are read from XML attributes only once, at construction. After that, only
 * getInPutStr touches the field.
 */
package com.calneto.wyc.driver.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calneto.wyc.driver.R;

/**
 * A form row: a label (attribute inputTitle) and a one-line input (hint inputHint). The screens read
 * the trimmed text with {@link #getInPutStr()}.
 */
public class InputItemView extends LinearLayout {
    private final TextView title;
    private final EditText input;

    /**
     * Each shorter constructor delegates with null attributes or style 0, so all setup happens in
     * the three-argument constructor.
     */
    public InputItemView(Context context) {
        this(context, null);
    }

    public InputItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // attachToRoot true adds the layout's views as children of this row, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_input_item, this, true);
        title = findViewById(R.id.tv_input_title);
        input = findViewById(R.id.et_input);
        // Without attributes, as when the row is built from code, the label and hint stay as the
        // layout sets them.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputItemView);
            title.setText(a.getString(R.styleable.InputItemView_inputTitle));
            input.setHint(a.getString(R.styleable.InputItemView_inputHint));
            a.recycle();
        }
    }

    /** The input's text, trimmed. */
    public String getInPutStr() {
        return input.getText().toString().trim();
    }
}
