/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: binds the remote
 * video and the local preview to their surfaces and tells its listener when each surface is made
 * ready or destroyed.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
		renderingSurface.getHolder().addCallback(new SurfaceCallback(renderingSurface, listener, true));
		previewSurface.getHolder().addCallback(new SurfaceCallback(previewSurface, listener, false));
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		private final SurfaceView mSurface;
		private final VideoWindowListener mListener;
		private final boolean mRendering;

		SurfaceCallback(SurfaceView surface, VideoWindowListener listener, boolean rendering) {
			mSurface = surface;
			mListener = listener;
			mRendering = rendering;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (mRendering) {
				mListener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mSurface);
			} else {
				mListener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mSurface);
			}
		}

		/**
		 * The empty body here differs from Linphone's class, which reports a surface ready from
		 * surfaceChanged, so again after each size change; this stub reports it once, from
		 * surfaceCreated.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mRendering) {
				mListener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			} else {
				mListener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		}
	}
}
