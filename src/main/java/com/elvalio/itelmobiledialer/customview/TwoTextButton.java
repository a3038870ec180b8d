/*
 * Button that draws a large left text and a half-size right text side by side on one baseline.
 * Paints and positions are static fields, computed in onDraw from the size of the button being
 * drawn while layoutComputed is false. All instances therefore share whatever layout was computed
 * last.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

public class TwoTextButton extends Button {

	private String leftText = "", rightText = "";
	/**
	 * Static and shared by every instance; written from whichever button draws the layout.
	 */
	private static int leftTextX, rightTextX, textBaselineY;
	private static boolean layoutComputed = false;
	private static TextPaint digitPaint, labelPaint;

	public TwoTextButton(Context context) {
		super(context);
	}
	
	public TwoTextButton(Context context, AttributeSet attrs) {
		super (context, attrs);
		// Only this constructor reads the texts; with the one-argument constructor both stay empty.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TwoTextButton, 0, 0);
		leftText = a.getString(R.styleable.TwoTextButton_leftText);
		rightText = a.getString(R.styleable.TwoTextButton_rightText);
		a.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!layoutComputed) {
			int width = getWidth();
			int height = getHeight();
			
			digitPaint = new TextPaint();
			digitPaint.setAntiAlias(true);
			// The digit size is 60% of the button height and the label size 30%; a height of 100
			// gives 60 px and 30 px.
			digitPaint.setTextSize(0.6F*height);
			digitPaint.setColor(Color.BLACK);
			digitPaint.setTextAlign(Paint.Align.LEFT);
			
			labelPaint = new TextPaint(digitPaint);
			labelPaint.setTextSize(0.6F*height/2);
			
			// Placement is measured on the sample strings "2 " and "ABC", so the actual texts do
			// not affect positions.
			float widthOfLeftText = digitPaint.measureText("2 ");
			float widthOfRightText = labelPaint.measureText("ABC");
			float widthOfString = widthOfLeftText + widthOfRightText;
			// The cast binds before the division, so it is integer division. For example, a width
			// of 300 and a measured total of 120 give (300 - 120) / 3 = 60. rightTextX is then 60
			// plus the width of "2 ".
			leftTextX = (int)(width - widthOfString) / 3;
			rightTextX = (int)(leftTextX + digitPaint.measureText("2 "));
			
			Rect textBounds = new Rect();
			digitPaint.getTextBounds("2", 0, 1, textBounds);
			// Centres the digit glyph vertically; for example, a height of 100 and a glyph height
			// of 44 give a baseline of 72.
			textBaselineY = (height + textBounds.height()) / 2;
		}
		
		canvas.drawText(leftText, leftTextX, textBaselineY, digitPaint);
		canvas.drawText(rightText, rightTextX, textBaselineY, labelPaint);
	}
	
}
