/*
 * Draws a horizontal bar gauge: a filled rectangle covering rate times the view width in the
 * chosen color, inside a 3-pixel black outline. The width is 75% of the width the parent offers,
 * and the height is fixed at 50 pixels. setRate and setMyColor only store values, so a change
 * shows on the next draw.
 */
package com.selnenia.documenthub.snmp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RectView extends View {
	final int VIEW_HEIGHT = 50;
	int width;
	final double SCALE = 0.75;
	
	private double rate;
	private int color;
	
	public RectView(Context context) {
		super(context);
		setFocusable(true);
		rate = 0;
		color = 0;
	}

	public RectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		rate = 0;
		color = 0;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int window_width = MeasureSpec.getSize(widthMeasureSpec);
		
		// Example: an offered width of 400 gives 300; heightMeasureSpec is ignored.
		this.width = (int)(window_width * SCALE);
		
		// 看板上の幅を決定
		setMeasuredDimension(width, VIEW_HEIGHT);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// キャンバスクリア
		canvas.drawColor(Color.TRANSPARENT);

		//キャンバス設定
		Paint paint = new Paint();
		// A color code outside these cases leaves the Paint at its default black.
		switch(color){
		case Constant.BLACK: paint.setColor(Color.BLACK);
				break;
		case Constant.YELLOW: paint.setColor(Color.YELLOW);
				break;
		case Constant.MAGENTA: paint.setColor(Color.MAGENTA);
				break;
		case Constant.CYAN: paint.setColor(Color.CYAN);
				break;
		case Constant.GRAY: paint.setColor(Color.GRAY);
				break;
		case Constant.GREEN: paint.setColor(Color.GREEN);
				break;
		case Constant.RED: paint.setColor(Color.RED);
				break;
		case Constant.WHITE: paint.setColor(Color.WHITE);
				break;
		case Constant.BLUE: paint.setColor(Color.BLUE);
				break;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		
		// rate is a fraction of width: 0.5 on a 300-pixel bar fills 0 to 150, and 0 draws no fill.
		canvas.drawRect((float) 0, (float) 0, (float) width * (float) rate, (float) VIEW_HEIGHT, paint);
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawRect(0, 0, width, VIEW_HEIGHT, paint);
	}
	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}
	
	public int getMyColor() {
		return color;
	}

	public void setMyColor(int color) {
		this.color = color;
	}

}
