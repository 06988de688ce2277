/*
 * Draws its own text once per frame at x = viewWidth - step. While scrolling is on, each draw
 * advances step by one pixel and invalidates again, so the text enters at the right edge, leaves
 * at the left, then wraps. Until init runs, paint is null and onDraw falls back to plain TextView
 * drawing. startScroll and stopScroll only flip the flag and ask for a redraw.
 */
package com.dradatro.hugotv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

// A one-line TextView whose text runs across from right to left while scrolling is on.
public class AutoScrollTextView extends TextView {
	private String text = "";
	private float textLength = 0f;
	private float viewWidth = 0f;
	private float step = 0f;
	private float y = 0f;
	private boolean isStarting = false;
	private Paint paint;

	public AutoScrollTextView(Context context) {
		super(context);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Measures the text; before layout the view's width is taken from the screen.
	public void init(WindowManager windowManager) {
		paint = getPaint();
		paint.setColor(getCurrentTextColor());
		text = getText().toString();
		textLength = paint.measureText(text);
		viewWidth = getWidth();
		if (viewWidth == 0) {
			viewWidth = windowManager.getDefaultDisplay().getWidth();
		}
		step = 0f;
		// The baseline sits one text size below the top padding, because drawText takes y as the
		// baseline and not the top of the glyphs.
		y = getTextSize() + getPaddingTop();
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	public void stopScroll() {
		isStarting = false;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (paint == null) {
			super.onDraw(canvas);
			return;
		}
		canvas.drawText(text, viewWidth - step, y, paint);
		if (!isStarting) {
			return;
		}
		step += 1f;
		// The text wraps once its right end has passed the left edge. With viewWidth 1280 and
		// textLength 300, step resets after 1580, so x runs from 1280 down to -300.
		if (step > viewWidth + textLength) {
			step = 0f;
		}
		invalidate();
	}
}
