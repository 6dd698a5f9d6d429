/*
 * Animated progress mark made of a gray track circle, a violet arc and a green tick. The arc grows
 * clockwise from the top as sweepAngle goes from 0 to 360, and the tick is drawn along a fixed
 * three-point path up to tickProgress. startCircleAnim runs the sweep slowly, finishCircleAnim
 * restarts it from the current angle with the shorter duration, and startTickAnim draws the tick
 * over 500 ms. Each natural end clears its animator field and calls the listener. Animations cut
 * short by stop, showTicked or detaching from the window end with no callback.
 */
package com.zalrinex.vpn.main.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zalrinex.vpn.free.R;

/**
 * Draws a circle that sweeps round from the top, then a tick inside it. Each animation tells the
 * OnAnimEndListener when it has ended.
 */
public class TickView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();
    private final Path tickPath = new Path();
    private final Path tickSegment = new Path();

    private float sweepAngle = 0f;
    private float tickProgress = 0f;
    /**
     * Time for a full sweep from zero, used by startCircleAnim; 15 s by default.
     */
    private long circleAnimDuration = 15000L;
    /**
     * Time to finish a sweep from wherever it stands; 1 s by default.
     */
    private long fastCircleAnimDuration = 1000L;

    /**
     * Non-null only while a sweep runs; finishCircleAnim checks it to decide whether to act.
     */
    private ValueAnimator circleAnimator = null;
    private ValueAnimator tickAnimator = null;
    private OnAnimEndListener listener = null;

    public TickView(Context context) {
        this(context, null);
    }

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All three paints stroke instead of fill, with round ends on the arc and the tick.
        for (Paint paint : new Paint[]{this.trackPaint, this.circlePaint, this.tickPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        this.trackPaint.setColor(getResources().getColor(R.color.gray2));
        this.circlePaint.setColor(getResources().getColor(R.color.violet1));
        this.tickPaint.setColor(getResources().getColor(R.color.green1));
        this.tickPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCircleStrokeWidth(float width) {
        // The circle's bounds are not recomputed here; only onSizeChanged does that, so set the
        // widths before layout.
        this.trackPaint.setStrokeWidth(width);
        this.circlePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setTickStrokeWidth(float width) {
        this.tickPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setCircleAnimDuration(long duration) {
        this.circleAnimDuration = duration;
    }

    public void setFastCircleAnimDuration(long duration) {
        this.fastCircleAnimDuration = duration;
    }

    public void setOnAnimEndListener(OnAnimEndListener listener) {
        this.listener = listener;
    }

    public float getSweepAngle() {
        return this.sweepAngle;
    }

    /**
     * Sweeps the circle from nothing to full over the circle duration.
     */
    public void startCircleAnim() {
        runCircle(0f, this.circleAnimDuration);
    }

    /**
     * Completes a running circle within the fast duration. Does nothing when no circle runs.
     */
    public void finishCircleAnim() {
        if (this.circleAnimator == null) {
            return;
        }
        // Starting at the current angle keeps the arc from jumping back; e.g. at 180 degrees the
        // remaining half is drawn within the fast duration, 1 s by default.
        runCircle(this.sweepAngle, this.fastCircleAnimDuration);
    }

    public void startTickAnim() {
        // A tick already running is dropped without its callback, and the new one starts from 0.
        stop(this.tickAnimator);
        this.tickAnimator = ValueAnimator.ofFloat(0f, 1f);
        this.tickAnimator.setDuration(500L);
        this.tickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        this.tickAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callback, so the listener may start a new tick animation.
                tickAnimator = null;
                if (listener != null) {
                    listener.onTickAnimEnd();
                }
            }
        });
        this.tickAnimator.start();
    }

    /**
     * Shows the full circle and tick at once, with no animation and no callback.
     */
    public void showTicked() {
        stop(this.circleAnimator);
        stop(this.tickAnimator);
        this.circleAnimator = null;
        this.tickAnimator = null;
        // Sets the finished values directly; no listener is called because both animators were
        // stopped along with their listeners.
        this.sweepAngle = 360f;
        this.tickProgress = 1f;
        invalidate();
    }

    private void runCircle(float from, long duration) {
        stop(this.circleAnimator);
        // Runs from the given angle to a full circle; the linear interpolator keeps the sweep
        // speed steady.
        this.circleAnimator = ValueAnimator.ofFloat(from, 360f);
        this.circleAnimator.setDuration(duration);
        this.circleAnimator.setInterpolator(new LinearInterpolator());
        this.circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        this.circleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field tells finishCircleAnim that no sweep runs, so a later call
                // does nothing.
                circleAnimator = null;
                if (listener != null) {
                    listener.onCircleAnimEnd();
                }
            }
        });
        this.circleAnimator.start();
    }

    /**
     * Cancels an animator without letting its end callback run.
     */
    private static void stop(ValueAnimator animator) {
        if (animator != null) {
            // Listeners are removed first because cancel would otherwise fire onAnimationEnd and
            // so call the OnAnimEndListener.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop(this.circleAnimator);
        stop(this.tickAnimator);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Subtracting the full width of the wider stroke leaves half a stroke of margin on each
        // side; e.g. a 100x80 view with a 4 px circle and 6 px tick gets a 74 px square from (13,
        // 3) to (87, 77).
        float inset = Math.max(this.circlePaint.getStrokeWidth(), this.tickPaint.getStrokeWidth());
        float size = Math.min(w, h) - inset;
        this.circleRect.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        this.tickPath.reset();
        // The tick's three points are fractions of the circle's square, so it scales with the
        // view; in the 74 px square above, the corner sits at about (45.6, 53.3).
        this.tickPath.moveTo(this.circleRect.left + size * 0.28f, this.circleRect.top + size * 0.52f);
        this.tickPath.lineTo(this.circleRect.left + size * 0.44f, this.circleRect.top + size * 0.68f);
        this.tickPath.lineTo(this.circleRect.left + size * 0.74f, this.circleRect.top + size * 0.36f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(this.circleRect, this.trackPaint);
        // -90 starts the arc at the top, and a positive sweep runs clockwise.
        canvas.drawArc(this.circleRect, -90f, this.sweepAngle, false, this.circlePaint);
        // At zero no tick is drawn and no path measure is made.
        if (this.tickProgress > 0f) {
            PathMeasure measure = new PathMeasure(this.tickPath, false);
            this.tickSegment.reset();
            // Copies the first tickProgress fraction of the path's length, starting with a moveTo;
            // e.g. 0.5 covers the short stroke and part of the long one.
            measure.getSegment(0f, measure.getLength() * this.tickProgress, this.tickSegment, true);
            canvas.drawPath(this.tickSegment, this.tickPaint);
        }
    }

    public interface OnAnimEndListener {
        void onCircleAnimEnd();

        void onTickAnimEnd();
    }
}
