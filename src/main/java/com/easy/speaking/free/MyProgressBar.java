/*
 * A ProgressBar that draws a centred text label over the bar. Each setter stores its value and
 * requests a redraw.
 */
package com.easy.speaking.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar{
	
	private String text;
	private int textColor;
	private float textSize;

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = "";
		textColor = Color.WHITE;
		textSize = 15f;
	}
	
	public String getText() {
		return text;
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//setup text
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		//center text
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the midpoint of the text bounds. With width 200 and bounds from x 1 to 61
		// (centerX 31), x is 69. With height 40 and bounds from top -12 to bottom 0 (centerY -6),
		// the baseline lands at y 26.
		int x = getWidth()/2 - bounds.centerX();
		int y = getHeight()/2 - bounds.centerY();
		//draw text to canvas
		canvas.drawText(text, x, y, textPaint);
	}
	
	public void setText(String text) {
		this.text = text;
		// postInvalidate may be called from any thread, so the label can be updated from
		// background work.
		postInvalidate();
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		postInvalidate();
	}
	
	public void setTextSize(float size){
		this.textSize = size;
		postInvalidate();
	}
}
