/*
 * Draws a circular progress indicator: a filled disc, a ring around it and, once progress is above
 * zero, an arc over the ring with the progress number centred on it. The constructor reads sizes
 * and colours from XML attributes and builds the paints, so these stay fixed afterwards.
 * setProgress stores the new value and total and schedules a redraw, and onDraw derives the centre
 * from the view's current size on every pass.
 */
package com.zenlevex.otp.authenticator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenlevex.otp.authenticator.R;

public class TasksCompletedView extends View {
    //圆圈颜色
    private int mCircleColor;
    //圆环颜色
    private int mRingColor;
    //半径
    private float mRadius;
    //圆环半径
    private float mRingRadius;
    //圆环宽度
    private float mStrokeWidth;
    //总数
    private int mTotalProgress = 60;
    //当前进度
    private int mProgress;
    //圆心x坐标
    private int mXCenter;
    //圆心y坐标
    private int mYCenter;
    //字的长度
    private float mTxtWidth;
    //字的高度
    private float mTxtHeight;
    private int txtColor;
    private Paint mCirclePaint;
    private Paint mRingPaint;
    private Paint mTextPaint;

    /**
     * This is the only constructor, so the view can only be created with an attribute set, such as
     * by layout inflation; initAttrs must run before initVariable because the paints use the
     * colours and radius it reads.
     */
    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TasksCompletedView, 0, 0);
        // The defaults are raw pixel values. With the defaults, the ring radius computed below is
        // 10 + 5 / 2 = 12.5, so the ring's stroke spans 10 to 15 and its inner edge meets the
        // disc.
        mRadius = typedArray.getDimension(R.styleable.TasksCompletedView_radius, 10);
        mStrokeWidth = typedArray.getDimension(R.styleable.TasksCompletedView_strokeWidth, 5);
        mCircleColor = typedArray.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
        mRingColor = typedArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        txtColor = typedArray.getColor(R.styleable.TasksCompletedView_txtColor, Color.WHITE);
        typedArray.recycle();
        //圆环半径
        mRingRadius = mRadius + mStrokeWidth / 2;
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaint = new Paint();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(txtColor);
        // The text size follows the disc radius, so a radius of 30 px gives 20 px text, and the
        // rounded-up height from the font metrics is used later to place the text vertically.
        mTextPaint.setTextSize(mRadius / 1.5F);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // The ring paint is set up again on every draw because the arc step below switches its
            // colour to txtColor, and the next frame must start with the ring colour.
            mRingPaint.setAntiAlias(true);
            mRingPaint.setColor(mRingColor);
            mRingPaint.setStyle(Paint.Style.STROKE);
            mRingPaint.setStrokeWidth(mStrokeWidth);
            //圆心坐标
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;
            canvas.drawCircle(mXCenter, mYCenter, mRingRadius, mRingPaint);
            canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

            // A progress of zero or below draws only the disc and ring, with no arc and no number.
            if (mProgress > 0) {
                mRingPaint.setColor(txtColor);
                // The oval is the square that bounds the ring circle. The arc starts at -90
                // degrees, which is the top, and sweeps clockwise by progress / total * 360 with
                // float division. With the default total of 60, a progress of 15 gives 15 / 60 *
                // 360 = 90 degrees.
                RectF oval = new RectF();
                //左上角x坐标
                oval.left = (mXCenter - mRingRadius);
                //左上角y坐标
                oval.top = (mYCenter - mRingRadius);
                //右下角x坐标
                oval.right = (mXCenter - mRingRadius + mRingRadius * 2);
                //右下角y坐标
                oval.bottom = (mYCenter - mRingRadius + mRingRadius * 2);
                //绘制圆弧
                canvas.drawArc(oval, -90, ((float) mProgress / mTotalProgress) * 360, false, mRingPaint);
                //文字
                String txt = "" + mProgress;
                // The measured width centres the number horizontally. Adding a quarter of the text
                // height to the centre y moves the baseline down, so the digits sit near the
                // middle.
                mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
                //文字x坐标
                float txtXoffset = (mXCenter - mTxtWidth / 2);
                //文字y坐标
                float txtYoffset = (mYCenter + mTxtHeight / 4);
                //绘制文字
                canvas.drawText(txt, txtXoffset, txtYoffset, mTextPaint);
            }
        } catch (Exception e) {
            // Any exception while drawing is printed and dropped, so that frame may be left partly
            // drawn.
            e.printStackTrace();
        }
    }

    /**
     * 设置当前进度
     *
     * @param progress 当前进度
     * @param total    总进度
     */
    public void setProgress(int progress, int total) {
        this.mProgress = progress;
        this.mTotalProgress = total;
        // postInvalidate can be called from a worker thread, and onDraw then reads the new values.
        postInvalidate();
    }
}
