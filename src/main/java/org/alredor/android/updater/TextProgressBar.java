package org.alredor.android.updater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar that draws a line of text centred on the bar. */
public class TextProgressBar extends ProgressBar {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Centre alignment makes the x given to drawText the text's midpoint, so onDraw can pass
		// half the width.
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Synchronized with onDraw. postInvalidate lets this be called from any thread, not only the
	 * UI thread.
	 */
	public synchronized void setText(String text) {
		this.text = text != null ? text : "";
		postInvalidate();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		postInvalidate();
	}

	/** The size is in pixels. */
	public void setTextSize(float size) {
		textPaint.setTextSize(size);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The baseline is moved down by half the glyph height so the text sits in the middle.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		// Example: height 100, ascent -30, descent 8 gives y = 50 - (-22 / 2) = 61.
		canvas.drawText(text, getWidth() / 2f, y, textPaint);
	}
}
