/*
 * Stand-in for the SIP/video core's video window: it tells its listener when the remote video
 * surface and the local preview surface are ready or destroyed.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * This stub only relays surface events to the listener, while the library's class also draws the
 * decoded video onto the rendering surface using OpenGL ES.
 */
public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView video, preview;
	private final SurfaceHolder.Callback videoCallback, previewCallback;

	public AndroidVideoWindowImpl(final SurfaceView video, final SurfaceView preview, final VideoWindowListener listener) {
		this.video = video;
		this.preview = preview;
		videoCallback = new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, video);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		};
		previewCallback = new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, preview);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		};
		video.getHolder().addCallback(videoCallback);
		preview.getHolder().addCallback(previewCallback);
	}

	public void release() {
		video.getHolder().removeCallback(videoCallback);
		preview.getHolder().removeCallback(previewCallback);
	}
}
