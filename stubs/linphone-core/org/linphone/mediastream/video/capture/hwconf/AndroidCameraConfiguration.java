/*
 * Stand-in for the SIP/video core's camera list: the cameras Android reports.
 */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {
	/**
	 * Unlike this stub, the library's camera also reports orientation and resolutions.
	 */
	public static class AndroidCamera {
		public final int id;
		public final boolean frontFacing;

		AndroidCamera(int id, boolean frontFacing) {
			this.id = id;
			this.frontFacing = frontFacing;
		}
	}

	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameras.length; i++) {
			Camera.getCameraInfo(i, info);
			cameras[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return cameras;
	}
}
