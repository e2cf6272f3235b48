package org.linphone.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Hands Android's pinch gestures to a CompatibilityScaleGestureListener until destroy is called.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ScaleGestureDetector detector;
	private CompatibilityScaleGestureListener listener;

	public CompatibilityScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
		this.detector = new ScaleGestureDetector(context, this);
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector != null && detector.onTouchEvent(event);
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleDetector) {
		return listener != null && listener.onScale(this);
	}

	public float getScaleFactor() {
		return detector.getScaleFactor();
	}

	public void destroy() {
		listener = null;
		detector = null;
	}
}
