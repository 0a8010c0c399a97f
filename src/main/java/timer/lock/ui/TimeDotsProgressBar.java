/*
 * Draws a row of equally sized dots centred horizontally. The dot whose index equals activeDot is
 * painted holo blue and the rest white. Changes to activeDot are driven by a DotsAnimator runnable
 * posted on the view's Handler. startAnimation resets the highlight and reposts that runnable, and
 * every constructor calls it.
 */
package timer.lock.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class TimeDotsProgressBar extends View {

	private int viewWidth;
	private int viewHeight;

	private float dotRadius;
	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Handler handler = new Handler();
	int activeDot = 0;
	private int dotSpacing=7;
	int dotCount = 4;
	int dotStep = 1;

	Runnable animationRunnable = new DotsAnimator(this);

	public TimeDotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TimeDotsProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimeDotsProgressBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		dotRadius = context.getResources().getDimension(R.dimen.dot_radius);

		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(getResources().getColor(R.color.holo_blue));

		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(Color.parseColor("#ffffff"));

		startAnimation();
	}

	/** Starts the dot progress animation.  */
	public void startAnimation() {
		// -1 matches no index, so every dot draws white until activeDot changes.
		activeDot = -1;
		// Removing first keeps repeated calls from queuing several copies of the runnable.
		handler.removeCallbacks(animationRunnable);
		handler.post(animationRunnable);
	}

	@Override 
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		// Centres the whole row. For example, width 200, radius 5, 4 dots and spacing 7 give (200
		// - 40 - 21) / 2 = 69.5.
		float x = (viewWidth - (dotCount * (2 * dotRadius)) - ((dotCount - 1) * dotSpacing)) / 2;
		float y = viewHeight / 2;

		for (int i = 0; i < dotCount; i++) {
			if (i == activeDot) { // animating dot
				c.drawCircle(x, y, dotRadius, activePaint);
			} else { // static dot.
				c.drawCircle(x, y, dotRadius, inactivePaint);
			}

			x += (2 * dotRadius) + dotSpacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The cast truncates the radius before doubling, so a radius of 5.5 gives 10 plus vertical
		// padding. Width is taken from the spec size whatever its mode.
		viewHeight = (int) dotRadius * 2 + getPaddingBottom() + getPaddingTop();

		setMeasuredDimension(viewWidth, viewHeight);
	}

	/** Sets the number of dots. */
	public void setDotsCount(int dotsCount) {
		// Takes effect on the next onDraw; nothing here triggers a redraw or re-measure.
		this.dotCount = dotsCount;
	}

}
