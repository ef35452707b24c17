/*
 * Builds the whole pad in code from the KEYS table. One vertical layout holds four horizontal rows
 * of three equal-width cells. Each key's value is stored as its view tag, and a single onClick
 * reads the tag back to tell a digit from the call key.
 */
package com.tutk.mediasdk.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Dial pad: rows 1-2-3, 4-5-6, 7-8-9 and (blank)-0-call. Digit keys report their digit, the call
 * key reports onCall.
 */
public class CustomDialingView extends LinearLayout implements View.OnClickListener {

    /**
     * Negative markers, so they cannot collide with the digits 0 to 9 in KEYS.
     */
    private static final int KEY_CALL = -1;
    private static final int KEY_NONE = -2;
    private static final int[][] KEYS = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {KEY_NONE, 0, KEY_CALL}};

    private OnDialingClickListener mListener;

    public CustomDialingView(Context context) {
        this(context, null);
    }

    public CustomDialingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int key : row) {
                View view;
                // The call key is an image button with the platform call icon. Digits are text
                // buttons.
                if (key == KEY_CALL) {
                    ImageButton call = new ImageButton(context);
                    call.setImageResource(android.R.drawable.sym_action_call);
                    view = call;
                } else if (key == KEY_NONE) {
                    // The blank cell is a plain View that only takes up its column width.
                    view = new View(context);
                } else {
                    Button digit = new Button(context);
                    digit.setText(String.valueOf(key));
                    view = digit;
                }
                // Every cell gets its key as a tag, which onClick casts back to Integer.
                view.setTag(key);
                // The blank cell gets no listener, so onClick never sees KEY_NONE.
                if (key != KEY_NONE) view.setOnClickListener(this);
                // Width 0 with weight 1 splits each row into three equal columns.
                line.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every key press is dropped.
        if (mListener == null) return;
        int key = (Integer) v.getTag();
        if (key == KEY_CALL) {
            mListener.onCall();
        } else {
            mListener.onNumberCallback(key);
        }
    }

    public void setOnDialingClickListener(OnDialingClickListener listener) {
        mListener = listener;
    }

    public interface OnDialingClickListener {
        void onNumberCallback(int digit);

        void onCall();
    }
}
