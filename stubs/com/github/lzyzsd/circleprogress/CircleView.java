package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circleprogress library, which is not served: the drawing shared by
 * DonutProgress and ArcProgress. A grey track over the given angle, the part done over it in the
 * accent colour, and the text in the middle. The text is also the view's content description,
 * so accessibility reads what the view draws.
 */
abstract class CircleView extends View {
    private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDone = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mStartAngle;
    private final float mSweepAngle;
    int mMax = 100;
    float mProgress;

    CircleView(Context context, AttributeSet attrs, float startAngle, float sweepAngle) {
        super(context, attrs);
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        float density = getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{mTrack, mDone}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8 * density);
        }
        mTrack.setColor(Color.LTGRAY);
        mDone.setColor(Color.rgb(0, 150, 136));
        mText.setColor(Color.DKGRAY);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(18 * density);
    }

    public void setMax(int max) {
        mMax = max;
        update();
    }

    /** The text drawn in the middle. */
    abstract String text();

    /** The text drawn at the bottom, or null. */
    String bottomText() {
        return null;
    }

    void update() {
        setContentDescription(text());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mTrack.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        mOval.set(inset, inset, inset + size, inset + size);
        float done = mMax > 0 ? Math.min(mProgress / mMax, 1f) : 0f;
        canvas.drawArc(mOval, mStartAngle, mSweepAngle, false, mTrack);
        canvas.drawArc(mOval, mStartAngle, mSweepAngle * done, false, mDone);
        String text = text();
        if (text != null) {
            canvas.drawText(text, mOval.centerX(), mOval.centerY() + mText.getTextSize() / 3, mText);
        }
        String bottom = bottomText();
        if (bottom != null) {
            canvas.drawText(bottom, mOval.centerX(), mOval.bottom - mText.getTextSize() / 2, mText);
        }
    }
}
