/*
 * Tracks which cells of a 4-column by 6-row grid a finger has crossed and paints covered cells
 * green inside a white outline grid. onTouchEvent passes each sampled position of a down or move
 * event to mark, which sets a cell once and lowers the shared untouchedCount. When that count
 * reaches zero, the view sets result code 1 on its host Activity and finishes it.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen touch panel test. The screen is divided into a grid of cells; every cell that a touch
 * passes over is marked, and once all are marked the host activity gets "result" true and finishes.
 */
public class TPTestView extends View {
	static final int COLUMNS = 4;
	static final int ROWS = 6;

	private final boolean[][] touched = new boolean[ROWS][COLUMNS];
	/**
	 * Starts at 24 and falls by one for each newly set cell, so zero means every cell is covered;
	 * mark never counts a cell twice.
	 */
	private int untouchedCount = ROWS * COLUMNS;
	private final Paint paint = new Paint();

	public TPTestView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = (float) getWidth() / COLUMNS, h = (float) getHeight() / ROWS;
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLUMNS; c++) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(touched[r][c] ? Color.GREEN : Color.DKGRAY);
				canvas.drawRect(c * w, r * h, (c + 1) * w, (r + 1) * h, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawRect(c * w, r * h, (c + 1) * w, (r + 1) * h, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Up, cancel and other actions are consumed without marking, and returning true keeps the
		// rest of the gesture coming to this view.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return true;
		}
		// Batched samples since the last event are marked too, so a fast swipe still covers every
		// cell it passed over.
		for (int i = 0; i < event.getHistorySize(); i++) {
			mark(event.getHistoricalX(i), event.getHistoricalY(i));
		}
		mark(event.getX(), event.getY());
		invalidate();
		if (untouchedCount == 0) {
			// Requires the view's Context to be an Activity, or this cast throws
			// ClassCastException.
			Activity activity = (Activity) getContext();
			Intent intent = new Intent();
			intent.putExtra("result", true);
			activity.setResult(1, intent);
			activity.finish();
		}
		return true;
	}

	private void mark(float x, float y) {
		// Scales the position to a column and clamps it to 0..3 so touches on or past the edge
		// still count; e.g. x = 300 on a 720-wide view gives 300*4/720 = 1.67, column 1.
		int c = Math.min(COLUMNS - 1, Math.max(0, (int) (x * COLUMNS / getWidth())));
		int r = Math.min(ROWS - 1, Math.max(0, (int) (y * ROWS / getHeight())));
		if (!touched[r][c]) {
			touched[r][c] = true;
			untouchedCount--;
		}
	}
}
