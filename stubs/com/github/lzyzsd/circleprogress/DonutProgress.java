package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the circleprogress library's DonutProgress, which is not served: a full ring
 * filled to progress/max, with a text in the middle.
 */
public class DonutProgress extends CircleView {
    private String mText;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs, -90, 360);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        update();
    }

    public void setText(String text) {
        mText = text;
        update();
    }

    @Override
    String text() {
        return mText;
    }
}
