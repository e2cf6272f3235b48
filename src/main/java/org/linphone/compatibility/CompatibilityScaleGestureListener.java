package org.linphone.compatibility;

public interface CompatibilityScaleGestureListener {
	boolean onScale(CompatibilityScaleGestureDetector detector);
}
