package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the circleprogress library's ArcProgress, which is not served: an open arc filled
 * to progress/max, with the progress and its suffix in the middle and a text at the bottom.
 */
public class ArcProgress extends CircleView {
    private String mSuffixText = "";
    private String mBottomText;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs, 135, 270);
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        update();
    }

    public void setSuffixText(String suffixText) {
        mSuffixText = suffixText;
        update();
    }

    public void setBottomText(String bottomText) {
        mBottomText = bottomText;
        update();
    }

    @Override
    String text() {
        return (int) mProgress + mSuffixText;
    }

    @Override
    String bottomText() {
        return mBottomText;
    }
}
