/*
 * Runs a full-screen portrait camera preview and, on request, turns one preview frame into a
 * Bitmap that a RecognitionKernel recognizes on a worker thread; every outcome reaches the
 * CaptureCallback through runOnUiThread. The surface callbacks open, configure, start and release
 * the camera, while onResume and onPause only restart or stop the preview of a camera that is
 * already open. One AtomicInteger of CaptureState ordinals gates the pipeline: recognizeCapture
 * moves idle to capture, the next frame claims capture to process, recognize moves process to
 * recognize and back, then sets idle. So one capture request yields at most one recognized frame.
 */
package co.solnero.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class CaptureActivity
	extends
		Activity
	implements
		SurfaceHolder.Callback,
		Camera.PreviewCallback,
		RecognitionKernel.KernelCallback
{

	/**
	 * Every call from this class arrives on the UI thread, and query is the frame bitmap that was
	 * sent to the kernel.
	 */
	public interface CaptureCallback {

		public void recognizeMatched (
			String[] keys,
			Bitmap query
		);

		public void recognizeSimilar (
			String[] keys,
			Bitmap query
		);

		public void recognizeNeedMore (
			Bitmap query
		);

		public void recognizeFailed (
			Bitmap query
		);

		public void recognizeBegin ();

		public void recognizeEnd ();

		public void notifyError (
			KernelDefinition.KernelError error
		);

	}

	/**
	 * Only the ordinals are stored, in the atomic integer, so each transition is a compareAndSet
	 * between two of these numbers.
	 */
	private enum CaptureState {

		cs_idle,
		cs_capture,
		cs_process,
		cs_recognize
	}


	/**
	 * While this is null, preview frames are ignored and a pending capture request stays pending.
	 */
	public CaptureCallback callback = null;

	private Camera         camera      = null;
	private SurfaceView    preview     = null;
	/**
	 * Makes the view sizing in surfaceChanged happen once per activity instance, even if the
	 * surface changes again.
	 */
	private Boolean        previewInit = false;
	private AtomicInteger  state       = null;
	private RecognitionKernel kernel   = null;


	@Override
	public void onCreate (
		Bundle savedInstanceState
	) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(
			savedInstanceState
		);

		// The title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(
			Window.FEATURE_NO_TITLE
		);

		FrameLayout layout = new FrameLayout(
			this
		);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);

		layout.setLayoutParams(
			layoutParams
		);

		layout.setForegroundGravity(
			Gravity.CENTER
		);

		layout.setMeasureAllChildren(
			true
		);

		setContentView(
			layout
		);

		preview = new SurfaceView(
			this
		);

		SurfaceHolder holder = preview.getHolder();
		holder.addCallback(
			this
		);
		// Older platform versions need push buffers for a camera preview surface.
		holder.setType(
			SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS
		);

		layout.addView(
			preview
		);

		// Starting idle means frames are dropped until recognizeCapture is called.
		state = new AtomicInteger(
			CaptureState.cs_idle.ordinal()
		);

	kernel = new RecognitionKernel(
			this
		);

		kernel.callback = this;

	}

	public void onResume () {
		super.onResume();

		// The camera is null until surfaceCreated, so on the first resume the surface callbacks
		// start the preview instead.
		if (camera != null) {
			camera.setPreviewCallback(
				this
			);
			camera.startPreview();
		}
	}

	public void onPause () {
		super.onPause();

		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(
				null
			);
		}
	}

	@Override
	public void surfaceChanged (
		SurfaceHolder holder,
		int           format,
		int           w,
		int           h
	) {
		if (camera == null) {
			return;
		}

		if (holder.getSurface() == null) {
			return;
		}

		// The preview is stopped before it is reconfigured. Errors are ignored because it may not
		// be running yet.
		try {
			camera.stopPreview();
			camera.setPreviewCallback(
				null
			);
		} catch (Exception e) {}

		Camera.Parameters parameters = camera.getParameters();
		int preview_w = parameters.getPreviewSize().width;
		int preview_h = parameters.getPreviewSize().height;

		if (!previewInit) {
			previewInit = true;

			ViewGroup.LayoutParams params = preview.getLayoutParams();

			// the preview is rotated by 90 degrees, so its width maps to the view height
			if (w * preview_w < h * preview_h) {
				// Grows one side so the rotated preview keeps its aspect ratio and covers the
				// screen, and rounds odd results up to an even number. Example: with a 720x1440
				// view and a 1280x720 preview, 921600 < 1036800, so width =
				// ((1440*720/1280)+1)/2*2 = 810 and height = 1440.
				params.width  = ((h * preview_h / preview_w) + 1) / 2 * 2;
				params.height = h;
			} else {
				params.width  = w;
				params.height = ((w * preview_w / preview_h) + 1) / 2 * 2;
			}

			preview.setLayoutParams(
				params
			);
		}

		try {
			camera.setPreviewDisplay(
				holder
			);
			camera.setPreviewCallback(
				this
			);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("[Capture]", e.getMessage());
		}
	}

	@Override
	public void surfaceCreated (
		SurfaceHolder holder
	) {
		// getCamera yields null when no camera can be opened, and then nothing is configured.
		camera = getCamera();

		if (camera != null) {
			// Only the on-screen preview is rotated; the frame bytes given to onPreviewFrame stay
			// in sensor orientation.
			camera.setDisplayOrientation(
				90
			);

			int preferred_preview_size = 1280 * 720;
			int hold_width  = 0;
			int hold_height = 0;
			int hold_size   = 0;

			Camera.Parameters parameters = camera.getParameters();

			// pick the supported size closest to the preferred one
			for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
				Log.i("[Capture]", "Support Preview: " + s.width + " x " + s.height);
				int curr_size = s.width * s.height;
				// The first size is held. A later size replaces it if it is smaller but still at
				// least the preferred size, or larger but not above it. Example with 1920x1080,
				// 640x480, 1280x720 in that order: 640x480 fails both tests, and 1280x720 (921600)
				// replaces 1920x1080.
				if (hold_size == 0) {
					hold_size   = s.width * s.height;
					hold_width  = s.width;
					hold_height = s.height;
				} else if (
					(hold_size >  curr_size && curr_size >= preferred_preview_size)
				||	(hold_size <  curr_size && curr_size <= preferred_preview_size)
				) {
					hold_size   = curr_size;
					hold_width  = s.width;
					hold_height = s.height;
				}
			}

			Log.i("[Capture]", "Set Preview Size: " + hold_width + " x " + hold_height);
			parameters.setPreviewSize(
				hold_width,
				hold_height
			);
			// onPreviewFrame only converts NV21 frames, so this format is what lets capture work.
			parameters.setPreviewFormat(
				ImageFormat.NV21
			);

			// Continuous video wins and ends the search, then auto; fixed is the fallback, or the
			// camera's current mode where fixed isn't supported.
			String hold_mode = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED) ? Camera.Parameters.FOCUS_MODE_FIXED : parameters.getFocusMode();
			for (String mode : parameters.getSupportedFocusModes()) {
				Log.i("[Capture]", "Support Focus Mode: " + mode);
				if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					hold_mode = mode;
					break;
				} else if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
					hold_mode = mode;
				}
			}

			Log.i("[Capture]", "Set Focus Mode: " + hold_mode);
			parameters.setFocusMode(hold_mode);

			camera.setParameters(parameters);

			// The preview starts here and is restarted in surfaceChanged once the view has been
			// resized.
			try {
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.startPreview();
			} catch (IOException e) {
				Log.e("[Capture]", e.getMessage());
			}

			// Auto mode focuses only when asked, so one pass is triggered now; the null callback
			// discards the result.
			if (hold_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				camera.autoFocus(null);
			}
		}
	}

	@Override
	public void surfaceDestroyed (
		SurfaceHolder holder
	) {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(
				null
			);
			// Nulling the field makes onResume, onPause and touch handling skip the camera until
			// the next surfaceCreated.
			camera.release();
			camera = null;
		}
	}

	@Override
	public boolean onTouchEvent (
		MotionEvent motion_event
	) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			// When the finger lifts, focus is triggered again. Continuous video is switched to
			// auto for good, so later touches just trigger a new auto pass, and fixed focus
			// ignores touches. The event always goes on to super.
			if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
				int motion_action = MotionEventCompat.getActionMasked(
					motion_event
				);
				if (motion_action == MotionEvent.ACTION_UP) {
					camera.cancelAutoFocus();
					if (
						parameters.getFocusMode()
							.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
					) {
						parameters.setFocusMode(
							Camera.Parameters.FOCUS_MODE_AUTO
						);
					}
					camera.setParameters(
						parameters
					);
					camera.autoFocus(
						null
					);
				}
			}
		}
		return super.onTouchEvent(
			motion_event
		);
	}

	@Override
	public void onPreviewFrame (
		byte[] data,
		Camera camera
	) {
		if (callback == null) {
			return;
		}

		// Only the first frame after a request wins this transition; later frames see the process
		// state and are skipped.
		if (state.compareAndSet(CaptureState.cs_capture.ordinal(), CaptureState.cs_process.ordinal())) {
			Camera.Parameters parameters = camera.getParameters();

			int format = parameters.getPreviewFormat();

			if (format == ImageFormat.NV21) {
				final int w = parameters.getPreviewSize().width;
				final int h = parameters.getPreviewSize().height;

				YuvImage yuv_image = new YuvImage(
					data, format, w, h, null
				);

				Rect rect = new Rect(
					0, 0, w, h
				);

				ByteArrayOutputStream output_stream = new ByteArrayOutputStream();

				// BitmapFactory cannot read raw NV21, so the frame is compressed to a quality-100
				// JPEG in memory and decoded back. The camera used here is the parameter, not the
				// field.
				yuv_image.compressToJpeg(rect, 100, output_stream);

				final Bitmap bitmap = BitmapFactory.decodeByteArray(
					output_stream.toByteArray(), 0, output_stream.size()
				);

				// Recognition runs off the camera callback thread so preview frames keep flowing
				// while the kernel works.
				Thread thread = new Thread() {
					public void run () {
						recognize(
							bitmap
						);
					}
				};

				thread.start();

				System.gc();
			}
		}
	}

	/**
	 * Camera.open gives the first back-facing camera or null. A thrown exception, for example when
	 * the camera is in use, also yields null.
	 */
	private Camera getCamera () {
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch (Exception e) {
			// NOP
		}

		return camera;
	}

	/**
	 * Used both as the kernel's callback and by recognize. It marshals the error to the UI thread.
	 */
	@Override
	public void notifyKernelError (
		final KernelDefinition.KernelError error
	) {
		if (callback != null) {
			runOnUiThread(new Runnable() {
				public void run () {
					callback.notifyError(
						error
					);
				}
			});
		}
	}

	/**
	 * These setters forward straight to the kernel, which exists only after onCreate has run.
	 */
	public void setUser (
		String user
	) {
		kernel.setUser(
			user
		);
	}

	public void setLogLocation (
		Boolean enable
	) {
		kernel.setLogLocation(
			enable
		);
	}

	public void setRecognizeSimilar (
		Boolean recog_similar
	) {
		kernel.setRecognizeSimilar(
			recog_similar
		);
	}

	public void setRecognizeMode (
		KernelDefinition.KernelMode mode
	) {
		kernel.setRecognizeMode(
			mode
		);
	}

	public void setRecognizePrefer (
		KernelDefinition.KernelPrefer option
	) {
		kernel.setRecognizePrefer(
			option
		);
	}

	/**
	 * Takes effect only from idle, so a request made while a frame is being handled is dropped,
	 * not queued.
	 */
	public void recognizeCapture () {
		Log.i("[Capture]", "Recognize Capture");
		state.compareAndSet(
			CaptureState.cs_idle.ordinal(),
			CaptureState.cs_capture.ordinal()
		);
	}

	private void notifyRecognizeBegin () {
		// Begin is reported only if the state is still process, which keeps begin and end paired
		// for one frame.
		if (state.compareAndSet(CaptureState.cs_process.ordinal(), CaptureState.cs_recognize.ordinal())) {
			if (callback != null) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeBegin();
					}
				});
			}
		}
	}

	private void notifyRecognizeEnd () {
		// Returns to process rather than idle, so a new capture request is still refused until the
		// result has been dispatched.
		if (state.compareAndSet(CaptureState.cs_recognize.ordinal(), CaptureState.cs_process.ordinal())) {
			if (callback != null) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeEnd();
					}
				});
			}
		}
	}

	/**
	 * Runs on the worker thread. A kernel error takes precedence over the status, and a status
	 * outside the four handled ones produces no callback.
	 */
	private void recognize (
		final Bitmap image
	) {
		notifyRecognizeBegin();

		final RecognitionResult result = kernel.recognize(image);

		notifyRecognizeEnd();

		if (result.error != KernelDefinition.KernelError.ke_no_error) {
			notifyKernelError(result.error);
		} else if (callback != null) {
			if (result.status == RecognitionResult.RecognizeStatus.rs_matched) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeMatched(result.names, image);
					}
				});
			} else if (result.status == RecognitionResult.RecognizeStatus.rs_similar) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeSimilar(result.names, image);
					}
				});
			} else if (result.status == RecognitionResult.RecognizeStatus.rs_need_more) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeNeedMore(image);
					}
				});
			} else if (result.status == RecognitionResult.RecognizeStatus.rs_failed) {
				runOnUiThread(new Runnable() {
					public void run () {
						callback.recognizeFailed(image);
					}
				});
			}
		}

		// Set unconditionally, even with no callback, so the next recognizeCapture can start a new
		// cycle.
		state.set(
			CaptureState.cs_idle.ordinal()
		);
	}

}
