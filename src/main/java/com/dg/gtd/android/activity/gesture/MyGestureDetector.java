/*
 * Recognises a left-to-right horizontal fling, with distance, drift and speed limits scaled from a
 * 160 dpi baseline to the density given at construction.
 */
package com.dg.gtd.android.activity.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	public MyGestureDetector(int densityDpi) {
		// Each limit is scaled by densityDpi/160: at 320 dpi the minimum distance becomes
		// 120*320/160 = 240 px, the off-path limit 500 px and the velocity threshold 400 px/s.
		REL_SWIPE_MIN_DISTANCE = (int) (SWIPE_MIN_DISTANCE * densityDpi / 160.0f);
		REL_SWIPE_MAX_OFF_PATH = (int) (SWIPE_MAX_OFF_PATH * densityDpi / 160.0f);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (SWIPE_THRESHOLD_VELOCITY * densityDpi / 160.0f);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Returns true only for a horizontal swipe from left to right.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A fling that drifts vertically beyond the scaled off-path limit is rejected before
			// direction is checked; any exception also ends in false.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
				return false;
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}
			else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

}
