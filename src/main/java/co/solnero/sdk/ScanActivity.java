/*
 * Runs a portrait camera scanner. It opens the camera when the preview surface is created, picks a
 * preview size and focus mode, and turns each accepted NV21 preview frame into a Bitmap. That
 * Bitmap goes to RecognitionKernel on a background thread, and results are reported through
 * ScanCallback on the UI thread. A volatile pause flag and an atomic state value are shared by the
 * camera callback, the worker threads and the UI thread. Together they let only one recognition
 * pass run at a time, and they let a pass that needs more frames take the next one. The kernel
 * setters work only after onCreate has built the kernel.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own surface, autofocus, preview-frame and kernel-error listener, so every camera and
 * kernel event comes back through the methods below.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback, RecognitionKernel.KernelCallback
{
    /**
     * Each method is invoked through runOnUiThread; recognizeBegin and recognizeEnd bracket one
     * recognition pass, which may span several frames.
     */
    public interface ScanCallback
    {
        void recognizeMatched(String[] name, Bitmap image);
        void recognizeSimilar(String[] name, Bitmap image);
        void recognizeFailed(Bitmap image);
        void recognizeBegin();
        void recognizeEnd();
        void barcodeDecoded(String[] code, Bitmap image);
        void notifyError(KernelDefinition.KernelError error);
    }

    /**
     * Stored by ordinal in an AtomicInteger. A frame moves idle to process, the begin notification
     * moves process to recognize, and end moves recognize back to process. A kernel request for
     * more frames sets need_more, which the next frame turns into recognize, and a finished pass
     * sets idle.
     */
    private enum ScanState
    {
        ss_idle,
        ss_process,
        ss_need_more,
        ss_recognize
    }

    /**
     * While null, preview frames are dropped and no notifications are posted.
     */
    public ScanCallback callback = null;

    private Camera camera = null;
    private SurfaceView preview = null;
    /**
     * Read from the camera callback and worker threads. It starts true, so no frame is processed
     * until recognizeContinue runs.
     */
    private volatile Boolean pause = true;
    /**
     * Keeps the preview sizing below to the first surfaceChanged of this activity instance.
     */
    private Boolean previewInit = false;
    private AtomicInteger state = null;

    private Accelerometer accelerometer = null;
    private RecognitionKernel kernel = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Portrait is assumed by the 90 degree display rotation in surfaceCreated and by the
        // touch-to-focus coordinate swap.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setForegroundGravity(Gravity.CENTER);
        layout.setMeasureAllChildren(true);
        setContentView(layout);

        preview = new SurfaceView(this);
        SurfaceHolder holder = preview.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        layout.addView(preview);

        pause = true;
        state = new AtomicInteger(ScanState.ss_idle.ordinal());

        accelerometer = new Accelerometer(this);
        kernel = new RecognitionKernel(this);
        // Routes kernel errors to notifyKernelError.
        kernel.callback = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On first start the camera is still null, because it is opened only in surfaceCreated,
        // which then starts the preview itself.
        if (camera != null)
        {
            camera.setPreviewCallback(this);
            camera.startPreview();
            recognizeContinue();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (camera != null)
        {
            // Pausing first means a recognition still running sees pause and discards its result.
            recognizePause();
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (camera == null)
        {
            return;
        }

        if (holder.getSurface() == null)
        {
            return;
        }

        // Stops the preview before reconfiguring; exceptions are ignored because the preview may
        // not be running yet.
        try
        {
            recognizePause();
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
        catch (Exception exp)
        {
            // intentionally eat the exception.
        }

        Camera.Parameters parameters = camera.getParameters();
        int camera_width = parameters.getPreviewSize().width;
        int camera_height = parameters.getPreviewSize().height;

        // Sizes the view once to cover the surface while keeping the camera aspect, cropping the
        // overflow. The camera size is landscape and the display is rotated 90, so the view width
        // pairs with camera_height. Example: surface 1080x2160 and camera 1280x720 give 1,382,400
        // < 1,555,200, so width = (1215+1)/2*2 = 1216 and x = -68.
        if (!previewInit)
        {
            previewInit = true;
            ViewGroup.LayoutParams params = preview.getLayoutParams();

            if (width * camera_width < height * camera_height)
            {
                // Adding 1 and then halving and doubling rounds an odd result up to even.
                params.width = ((height * camera_height / camera_width) + 1) / 2 * 2;
                params.height = height;
                // A negative offset centres the oversized view, so both edges are cropped equally.
                preview.setX(-(params.width - width) / 2);
                preview.setY(0);
            }
            else
            {
                params.width = width;
                params.height = ((width * camera_width / camera_height) + 1) / 2 * 2;
                preview.setY(-(params.height - height) / 2);
                preview.setX(0);
            }

            preview.setLayoutParams(params);
        }

        // Reattaches the possibly changed surface, restarts frame delivery and resumes
        // recognition.
        try
        {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            recognizeContinue();
        }
        catch (Exception e)
        {
            Log.e("[Scan]", e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // When no camera can be opened, nothing is configured, but the accelerometer below is
        // still registered.
        camera = getCamera();
        if (camera != null)
        {
            // Rotates the landscape camera image to match the forced portrait orientation.
            camera.setDisplayOrientation(90);

            // Target of 921,600 pixels.
            int preferred_preview_size = 720 * 1280;
            int hold_size = 0;
            int hold_width = 0;
            int hold_height = 0;

            Camera.Parameters parameters = camera.getParameters();
            for (Camera.Size size : parameters.getSupportedPreviewSizes())
            {
                Log.i("[Scan]", "Support Preview: " + size.width + " x " + size.height);
                int current_size = size.width * size.height;

                // The first size is taken as is. Later sizes replace it when they come closer to
                // the target from the same side: smaller but still at least the target, or larger
                // but still at most the target. Example: 640x480, then 1920x1080 (skipped, above
                // the target while the held size is below), then 1280x720 (taken). The outcome
                // depends on the order of the list.
                if (hold_size == 0)
                {
                    hold_size = size.width * size.height;
                    hold_width = size.width;
                    hold_height = size.height;
                }
                else if ((hold_size > current_size && current_size >= preferred_preview_size) || (hold_size < current_size && current_size <= preferred_preview_size))
                {
                    hold_size = current_size;
                    hold_width = size.width;
                    hold_height = size.height;
                }
            }

            Log.i("[Scan]", "Set Preview Size: " + hold_width + " x " + hold_height);
            parameters.setPreviewSize(hold_width, hold_height);
            // onPreviewFrame only converts NV21 frames.
            parameters.setPreviewFormat(ImageFormat.NV21);

            // Continuous video focus wins and ends the search. Auto is taken otherwise, with
            // centered focus and metering areas (where the camera takes them) in the -1000..1000
            // camera coordinates. Fixed is used when neither is supported; a camera that lists no
            // fixed mode keeps its current one.
            String hold_mode = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED) ? Camera.Parameters.FOCUS_MODE_FIXED : parameters.getFocusMode();
            for (String mode : parameters.getSupportedFocusModes())
            {
                Log.i("[Scan]", "Support Focus Mode: " + mode);

                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    hold_mode = mode;
                    break;
                }
                else if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    hold_mode = mode;
                    if (parameters.getMaxNumFocusAreas() > 0)
                    {
                        List<Camera.Area> focus_areas = new ArrayList<Camera.Area>(0);
                        // A 400x400 central focus area; Camera.Area weights range from 1 to 1000.
                        focus_areas.add(new Camera.Area(new Rect(-200, -200, 200, 200), 500));
                        parameters.setFocusAreas(focus_areas);
                    }

                    if (parameters.getMaxNumMeteringAreas() > 0)
                    {
                        List<Camera.Area> meter_areas = new ArrayList<Camera.Area>(0);
                        // The metering area is larger than the focus area, 600x600 around the
                        // centre.
                        meter_areas.add(new Camera.Area(new Rect(-300, -300, 300, 300), 500));
                        parameters.setMeteringAreas(meter_areas);
                    }
                }
            }

            Log.i("[Scan]", "Set Focus Mode: " + hold_mode);
            parameters.setFocusMode(hold_mode);
            // All chosen settings are applied in a single call.
            camera.setParameters(parameters);

            try
            {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
            catch (IOException e)
            {
                Log.e("[Scan]", e.getMessage());
            }

            // In auto mode, frames wait for the first focus attempt, whose callback resumes
            // recognition; other modes resume at once.
            if (hold_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                camera.autoFocus(this);
            }
            else
            {
                recognizeContinue();
            }
        }

        accelerometer.registerListener();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Releasing and nulling the camera makes onResume, onPause and surfaceChanged skip camera
        // work until surfaceCreated opens it again.
        accelerometer.unregisterListener();

        if (camera != null)
        {
            recognizePause();
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // Resumes whether focusing succeeded or not.
        recognizeContinue();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();

            // Fixed-focus cameras ignore taps.
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED))
            {
                return super.onTouchEvent(event);
            }

            int action = MotionEventCompat.getActionMasked(event);
            if (action == MotionEvent.ACTION_UP)
            {
                // Recognition stays paused while refocusing; onAutoFocus resumes it.
                recognizePause();
                camera.cancelAutoFocus();
                // After the first tap, a continuous-video camera stays in auto mode.
                if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                float actual_width = getResources().getDisplayMetrics().widthPixels;
                float actual_height = getResources().getDisplayMetrics().heightPixels;
                // Compares the display aspect with the preview aspect to find how much of the
                // sensor range is visible. Example: a 1080x2160 screen and 1280x720 preview give
                // 0.889, so max_y = 1777.8 and max_x = 2000.
                float view_ratio = actual_width * parameters.getPreviewSize().width / actual_height / parameters.getPreviewSize().height;

                float max_x = 2000.0F;
                float max_y = 2000.0F;

                if (view_ratio < 1)
                {
                    max_y = 2000.0F * view_ratio;
                }
                else
                {
                    max_x = 2000.0F / view_ratio;
                }

                // Map the touch point (portrait view) to the rotated -1000..1000 camera area coordinates.
                int focus_x = -(int)((event.getX() / actual_width - 0.5) * max_y);
                // Example with the ratio above: a tap at the right edge (x=1080) gives focus_x =
                // -888, and at mid height focus_y = 0.
                int focus_y = (int)((event.getY() / actual_height - 0.5) * max_x);

                Rect bounds = new Rect(-1000, -1000, 1000, 1000);
                // The camera's left/right axis is the screen's vertical axis, so focus_y fills the
                // horizontal slots. A 300x300 square is clipped to the valid range, so the edge
                // tap above yields (-150, -1000, 150, -738).
                Rect focus_bound = new Rect(focus_y - 150, focus_x - 150, focus_y + 150, focus_x + 150);
                focus_bound.intersect(bounds);

                if (parameters.getMaxNumFocusAreas() > 0)
                {
                    List<Camera.Area> focus_areas = new ArrayList<Camera.Area>(0);
                    focus_areas.add(new Camera.Area(focus_bound, 500));
                    parameters.setFocusAreas(focus_areas);
                }

                if (parameters.getMaxNumMeteringAreas() > 0)
                {
                    // The metering square is 500x500 around the same point, clipped the same way.
                    Rect meter_bound = new Rect(focus_y - 250, focus_x - 250, focus_y + 250, focus_x + 250);
                    meter_bound.intersect(bounds);

                    List<Camera.Area> meter_areas = new ArrayList<Camera.Area>(0);
                    meter_areas.add(new Camera.Area(meter_bound, 500));
                    parameters.setMeteringAreas(meter_areas);
                }

                camera.setParameters(parameters);
                // onAutoFocus resumes recognition when focusing ends.
                camera.autoFocus(this);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (callback == null)
        {
            return;
        }

        if (pause)
        {
            return;
        }

        // Movement discards the kernel's similarity history and drops the frame.
        if (accelerometer.isMoving())
        {
            kernel.resetSimilarity();
            return;
        }

        // Only one frame gets past here. idle to process starts a new pass, and need_more to
        // recognize continues a pass the kernel asked more frames for. In process or recognize a
        // pass is still running, so the frame is dropped.
        if (!kernel.isKernelReady() || !(state.compareAndSet(ScanState.ss_idle.ordinal(), ScanState.ss_process.ordinal()) || state.compareAndSet(ScanState.ss_need_more.ordinal(), ScanState.ss_recognize.ordinal())))
        {
            return;
        }

        final Bitmap bitmap;
        // This camera is the callback parameter, which shadows the field.
        Camera.Parameters parameters = camera.getParameters();

        int format = parameters.getPreviewFormat();

        if (format == ImageFormat.NV21)
        {
            int w = parameters.getPreviewSize().width;
            int h = parameters.getPreviewSize().height;

            // Converts the whole NV21 frame to JPEG at full quality and decodes it into a Bitmap
            // for the kernel.
            YuvImage yuv_image = new YuvImage(data, format, w, h, null);
            Rect rect = new Rect(0, 0, w, h);
            ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
            yuv_image.compressToJpeg(rect, 100, output_stream);
            bitmap = BitmapFactory.decodeByteArray(output_stream.toByteArray(), 0, output_stream.size());
        }
        else
        {
            return;
        }

        // Recognition runs off the camera callback thread; the state gate keeps these threads from
        // overlapping.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                recognize(bitmap);
            }
        };

        thread.start();
        System.gc();
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera. Failures are swallowed,
     * so callers see null.
     */
    private Camera getCamera()
    {
        Camera c = null;
        try
        {
            c = Camera.open();
        }
        catch (Exception e)
        {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    @Override
    public void notifyKernelError(final KernelDefinition.KernelError error)
    {
        if (callback != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.notifyError(error);
                }
            });
        }
    }

    /**
     * This and the following setters and loaders forward straight to the kernel built in onCreate.
     */
    public void setUser(String user)
    {
        kernel.setUser(user);
    }

    public void setLogLocation(Boolean enable)
    {
        kernel.setLogLocation(enable);
    }

    public void setDecodeBarCode(Boolean decode)
    {
        kernel.setDecodeBarCode(decode);
    }

    public void setRecognizeSimilar(Boolean flag)
    {
        kernel.setRecognizeSimilar(flag);
    }

    public void setRecognizeMode(KernelDefinition.KernelMode mode)
    {
        kernel.setRecognizeMode(mode);
    }

    public void setRecognizePrefer(KernelDefinition.KernelPrefer option)
    {
        kernel.setRecognizePrefer(option);
    }

    public KernelDefinition.KernelError loadKernelData()
    {
        return kernel.loadKernelData();
    }

    public void unloadKernelData()
    {
        kernel.unloadKernelData();
    }

    public Boolean isKernelReady()
    {
        return kernel.isKernelReady();
    }

    /**
     * Resuming only lets later frames through; it does not touch the scan state.
     */
    public void recognizeContinue()
    {
        Log.i("[Scan]", "Recognize Continue");
        pause = false;
    }

    /**
     * Pausing does not stop a running recognition; recognize discards its result when it finishes.
     */
    public void recognizePause()
    {
        Log.i("[Scan]", "Recognize Paused");
        pause = true;
    }

    /**
     * Fires only on process to recognize, so frames continuing a need_more pass, already in
     * recognize, raise no second begin.
     */
    private void notifyRecognizeBegin()
    {
        if (state.compareAndSet(ScanState.ss_process.ordinal(), ScanState.ss_recognize.ordinal()))
        {
            if (callback != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.recognizeBegin();
                    }
                });
            }
        }
    }

    /**
     * Fires only from recognize and returns to process, so a pass that ended early reports end at
     * most once; the final step of recognize then sets idle.
     */
    private void notifyRecognizeEnd()
    {
        if (state.compareAndSet(ScanState.ss_recognize.ordinal(), ScanState.ss_process.ordinal()))
        {
            if (callback != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.recognizeEnd();
                    }
                });
            }
        }
    }

    /**
     * Runs on a worker thread. The state stays non-idle until the last line, so all preview frames
     * are dropped meanwhile, including during the one-second sleeps.
     */
    private void recognize(final Bitmap image)
    {
        notifyRecognizeBegin();
        final RecognitionResult result = kernel.recognize(image);

        // A pause during recognition discards the result and the similarity history.
        if (pause)
        {
            kernel.resetSimilarity();
            notifyRecognizeEnd();
        }
        else if (result.error != KernelDefinition.KernelError.ke_no_error)
        {
            notifyRecognizeEnd();
            notifyKernelError(result.error);
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException exp)
            {
                ;
            }
        }
        else if (result.status == RecognitionResult.RecognizeStatus.rs_need_more)
        {
            state.set(ScanState.ss_need_more.ordinal());
            return;
        }
        else
        {
            notifyRecognizeEnd();
            if (callback != null)
            {
                if (result.status == RecognitionResult.RecognizeStatus.rs_matched)
                {
                    // Matches, similar results and barcodes pause scanning, so the host must call
                    // recognizeContinue to scan again.
                    recognizePause();

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.recognizeMatched(result.names, image);
                        }
                    });
                }
                else if (result.status == RecognitionResult.RecognizeStatus.rs_similar)
                {
                    recognizePause();

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.recognizeSimilar(result.names, image);
                        }
                    });
                }
                else if (result.status == RecognitionResult.RecognizeStatus.rs_failed)
                {
                    // A failure does not pause scanning; the sleep below spaces retries at least
                    // one second apart.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.recognizeFailed(image);
                        }
                    });

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException exp)
                    {
                        ;
                    }
                }
                else if (result.status == RecognitionResult.RecognizeStatus.rs_barcode)
                {
                    recognizePause();

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.barcodeDecoded(result.names, image);
                        }
                    });
                }
            }
        }

        // Back to idle, so the next frame starts a fresh pass.
        state.set(ScanState.ss_idle.ordinal());
    }
}
