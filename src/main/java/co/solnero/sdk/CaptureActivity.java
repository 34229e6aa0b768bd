/*
 * Runs a full-screen portrait camera screen that passes preview frames to a RecognitionKernel and
 * reports each outcome through CaptureCallback. The surface callbacks open the camera, choose a
 * preview size and focus mode, and scale the preview view so the frame keeps its aspect ratio.
 * onPause and onResume stop and restart the preview. An AtomicInteger holds a CaptureState
 * ordinal. recognizeCapture moves it from idle to capture, and the next preview frame moves it
 * from capture to process. That frame is turned into a Bitmap, and recognize runs it on a new
 * thread, which ends by setting the state back to idle. So one call to recognizeCapture lets at
 * most one frame through, and frames that arrive while recognition is busy are dropped.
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

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import co.solnero.sdk.KernelDefinition.KernelPrefer;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, RecognitionKernel.KernelCallback
{
    // CaptureState
    private enum CaptureState { cs_idle, cs_capture, cs_process, cs_recognize }
    
    // CaptureCallback
    public interface CaptureCallback
    {
        public void recognizeMatched(String[] names, Bitmap image);
        public void recognizeSimilar(String[] names, Bitmap image);
        public void recognizeNeedMore(Bitmap image);
        public void recognizeFailed(Bitmap image);
        public void recognizeBegin();
        public void recognizeEnd();
        public void barcodeDecoded(String[] barcode, Bitmap image);
        public void notifyError(KernelError error);
    }
    
    ////
    // internal
    public CaptureCallback callback = null;
    
    ////
    // private
    private Camera camera = null;
    private SurfaceView preview = null;
    /**
     * Makes the view resize in surfaceChanged happen only once; later calls only restart the
     * preview.
     */
    private Boolean previewInit = false;

    /**
     * Read and written by the camera callback, the caller of recognizeCapture and the recognition
     * thread, so every change of stage is a compare-and-set.
     */
    private AtomicInteger state = null;
    
    private RecognitionKernel kernel = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // make activity to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        super.onCreate(savedInstanceState);
        
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set layout
        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setForegroundGravity(Gravity.CENTER);
        layout.setMeasureAllChildren(true);
        setContentView(layout);
        
        // create preview and add holder callback
        preview = new SurfaceView(this);
        SurfaceHolder holder = preview.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for a camera preview surface on older platform levels.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        layout.addView(preview);
        
        // init camera state
        state = new AtomicInteger(CaptureState.cs_idle.ordinal());
        
        // create recognition kernel
        kernel = new RecognitionKernel(this);
        // The kernel reports its errors back through notifyKernelError.
        kernel.callback = this;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // On the first resume the surface does not exist yet, so camera is null and the preview
        // starts in surfaceCreated instead.
        if (camera != null)
        {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        if (camera != null)
        {
            // Detaching the callback while paused keeps frames out of onPreviewFrame.
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        if (camera == null) return;
        if (holder.getSurface() == null) return;
        
        // The preview must be stopped before the display is set again; errors are ignored because
        // the preview may not be running.
        try { camera.stopPreview(); camera.setPreviewCallback(null); } catch (Exception e) { /* Ignore */ }
        
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        
        // keep origin aspect ratio
        if (previewInit == false)
        {
            previewInit = true;
            
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            // The preview size is landscape but is shown rotated, so it appears height wide and
            // width tall. Example: a 1280x720 preview in a 1080x2160 view gives 1,382,400 <
            // 1,555,200, so the width becomes (1215+1)/2*2 = 1216, rounded up to an even number,
            // and x = -68 centres the overflow.
            if (w * width < h * height) // preview (rotated 90 degrees) is wider than the view
            {
                params.width = (h * height / width + 1) / 2 * 2;
                params.height = h;
                preview.setX(-(params.width - w) / 2);
                preview.setY(0);
            }
            else
            {
                params.width = w;
                // Here the preview is taller than the view. Example: a 1280x720 preview in a
                // 1080x1800 view gives a height of (1920+1)/2*2 = 1920 and y = -60.
                params.height = (w * width / height + 1) / 2 * 2;
                preview.setY(-(params.height - h) / 2);
                preview.setX(0);
            }
            
            preview.setLayoutParams(params);
        }
        
        try
        {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        catch (Exception e)
        {
            Log.e("[Capture]", e.getMessage());
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        camera = this.getCamera();
        if (camera != null)
        {
            // Matches the portrait lock from onCreate; this rotates only the on-screen preview,
            // not the bytes handed to onPreviewFrame.
            camera.setDisplayOrientation(90);

            // The first listed size is held. A later size replaces it only if it is smaller but
            // still at least 1280x720, or larger but still at most 1280x720. Example: 1920x1080,
            // then 640x480, then 1280x720 ends on 1280x720. The result depends on list order,
            // because a held size below the target never moves above it.
            int hold_prefer_size = 1280 * 720;
            int hold_size = 0;
            int hold_width = 0;
            int hold_height = 0;

            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes)
            {
                Log.i("[Capture]", "Support Preview: " + size.width + " x " + size.height);

                int curr_size = size.width * size.height;

                if (hold_size == 0)
                {
                    hold_size = size.width * size.height;
                    hold_width = size.width;
                    hold_height = size.height;
                    continue;
                }

                if ((hold_size > curr_size && curr_size >= hold_prefer_size) ||
                    (hold_size < curr_size && curr_size <= hold_prefer_size))
                {
                    hold_size = curr_size;
                    hold_width = size.width;
                    hold_height = size.height;
                }
            }

            Log.i("[Capture]", "Set Preview Size: " + hold_width + " x " + hold_height);
            
            parameters.setPreviewSize(hold_width, hold_height);
            // onPreviewFrame converts only NV21 frames.
            parameters.setPreviewFormat(ImageFormat.NV21);
            
            List<String> modes = parameters.getSupportedFocusModes();
            // Defaults to fixed focus if it is supported, otherwise to the current mode.
            // Continuous-video wins and ends the scan. Auto is taken otherwise and sets a central
            // focus box (±200) and metering box (±300) in the camera's -1000..1000 space. Those
            // boxes stay in the parameters even if continuous-video appears later in the list.
            String hold_mode = modes.contains(Camera.Parameters.FOCUS_MODE_FIXED) ? Camera.Parameters.FOCUS_MODE_FIXED : parameters.getFocusMode();
            for (String mode : modes)
            {
                Log.i("[Capture]", "Support Focus Mode: " + mode);
                
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    hold_mode = mode;
                    break;
                }
                else if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    hold_mode = mode;
                    
                    if(parameters.getMaxNumFocusAreas() > 0)
                    {
                        ArrayList<Camera.Area> focus_areas = new ArrayList<Camera.Area>(0);
                        focus_areas.add(new Camera.Area(new Rect(-200, -200, 200, 200), 500));
                        parameters.setFocusAreas(focus_areas);
                    }
                    
                    if(parameters.getMaxNumMeteringAreas() > 0)
                    {
                        ArrayList<Camera.Area> metering_areas = new ArrayList<Camera.Area>(0);
                        metering_areas.add(new Camera.Area(new Rect(-300, -300, 300, 300), 500));
                        parameters.setMeteringAreas(metering_areas);
                    }
                }
            }
            
            Log.i("[Capture]", "Set Focus Mode: " + hold_mode);
            
            parameters.setFocusMode(hold_mode);
            camera.setParameters(parameters);
            
            try
            {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
            catch (IOException e)
            {
                Log.e("[Capture]", e.getMessage());
            }
            
            // Auto mode focuses only when asked, so one focus pass is started here; the null
            // callback discards the result.
            if (hold_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                camera.autoFocus(null);
            }
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            // Releasing lets other apps open the camera, and the null keeps later callbacks from
            // touching it.
            camera.stopPreview();
            
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();
            // Tap-to-focus runs on finger lift and only when focus is not fixed. Continuous-video
            // is switched to auto so that the one-shot autoFocus below uses the tapped area.
            if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED))
            {
                final int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_UP)
                {
                    camera.cancelAutoFocus();
                    if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    // The camera's area space spans -1000..1000 over the sensor frame, which is
                    // turned 90 degrees from the portrait screen, so screen x maps to negative
                    // camera y and screen y maps to camera x. aspect shortens the range on a
                    // cropped axis. Example: a 1280x720 preview on a 1080x1920 display gives
                    // aspect 1, and a tap at (0,0) gives area_x = -1000 and area_y = 1000.
                    float view_w = getResources().getDisplayMetrics().widthPixels;
                    float view_h = getResources().getDisplayMetrics().heightPixels;
                    float prev_w = parameters.getPreviewSize().width;
                    float prev_h = parameters.getPreviewSize().height;
                    float aspect = (prev_w * view_w) / (prev_h * view_h);
                    
                    float y_dist = aspect < 1.0 ? 2000.0F * aspect : 2000.0F;
                    float x_dist = aspect > 1.0 ? 2000.0F / aspect : 2000.0F;
                    int area_y = -(int)(y_dist * (event.getX() / view_w - 0.5));
                    int area_x = (int)(x_dist * (event.getY() / view_h - 0.5));

                    Rect focus_bound = new Rect(-1000, -1000, 1000, 1000);
                    Rect focus_area = new Rect(area_x - 150, area_y - 150, area_x + 150, area_y + 150);
                    // Keeps the box inside -1000..1000, which the camera API requires. The example
                    // tap above clips to (-1000,850)-(-850,1000).
                    focus_area.intersect(focus_bound);

                    if(parameters.getMaxNumFocusAreas() > 0)
                    {
                        ArrayList<Camera.Area> focus_areas = new ArrayList<Camera.Area>(0);
                        focus_areas.add(new Camera.Area(focus_area, 500));
                        parameters.setFocusAreas(focus_areas);
                    }

                    if(parameters.getMaxNumMeteringAreas() > 0)
                    {
                        Rect metering_bound = new Rect(-1000, -1000, 1000, 1000);
                        Rect metering_area = new Rect(area_x - 250, area_y - 250, area_x + 250, area_y + 250);
                        metering_area.intersect(metering_bound);
                        
                        ArrayList<Camera.Area> metering_areas = new ArrayList<Camera.Area>(0);
                        metering_areas.add(new Camera.Area(metering_area, 500));
                        parameters.setMeteringAreas(metering_areas);
                    }

                    camera.setParameters(parameters);
                    camera.autoFocus(null);
                }
            }
        }
        
        // The touch is still passed on to the default handling.
        return super.onTouchEvent(event);
    }
    
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // With no listener there is nothing to deliver, so the frame is dropped and state is left
        // alone.
        if (callback == null)
        {
            return;
        }
        
        // Only one frame wins the capture-to-process swap. While the kernel is not ready, state
        // stays cs_capture and a later frame tries again.
        if (kernel.isKernelReady() && state.compareAndSet(CaptureState.cs_capture.ordinal(), CaptureState.cs_process.ordinal()))
        {
            Camera.Parameters params = camera.getParameters();
            int format = params.getPreviewFormat();

            if (format == ImageFormat.NV21)
            {
                int w = params.getPreviewSize().width;
                int h = params.getPreviewSize().height;

                // The NV21 frame is encoded to JPEG at quality 100 over the full frame, then
                // decoded into a Bitmap in sensor (landscape) orientation.
                YuvImage yuv_image = new YuvImage(data, format, w, h, null);
                
                Rect rect = new Rect(0, 0, w, h);
                ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
                yuv_image.compressToJpeg(rect, 100, output_stream);

                final Bitmap bitmap = BitmapFactory.decodeByteArray(output_stream.toByteArray(), 0, output_stream.size());
                // Recognition runs off the camera callback thread so the preview keeps flowing;
                // state stays non-idle until it finishes, so later frames are skipped.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        recognize(bitmap);
                    }
                };
                thread.start();
                
                // clean memory
                System.gc();
            }
        }
    }
    
    ////
    // Private
    private Camera getCamera()
    {
        // Any exception, such as the camera being in use, yields null, and surfaceCreated then
        // sets nothing up.
        try
        {
            return Camera.open();  
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public void notifyKernelError(final KernelError error)
    {
        // Called by the kernel and by recognize from any thread, so the error is posted to the UI
        // thread.
        if (callback != null)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    callback.notifyError(error);
                }
            });
        }
    }

    ////
    // Internal
    public void setUser(String username)
    {
        // These setters forward straight to the kernel; this class keeps no copy of the settings.
        kernel.setUser(username);
    }
    
    public void setLogLocation(Boolean enable)
    {
        kernel.setLogLocation(enable);
    }
    
    public void setDecodeBarCode(Boolean enable)
    {
        kernel.setDecodeBarCode(enable);
    }
    
    public void setRecognizeSimilar(Boolean similar)
    {
        kernel.setRecognizeSimilar(similar);
    }
    
    public void setRecognizeMode(KernelMode mode)
    {
        kernel.setRecognizeMode(mode);
    }

    public void setRecognizePrefer(KernelPrefer option)
    {
        kernel.setRecognizePrefer(option);
    }

    public KernelError loadKernelData()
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
    
    public void recognizeCapture()
    {
        Log.i("[Capture]", "Recognize Capture");
        // Arms only from idle; calls made during capture or recognition are ignored.
        state.compareAndSet(CaptureState.cs_idle.ordinal(), CaptureState.cs_capture.ordinal());
    }

    private void notifyRecognizeBegin()
    {
        // recognizeBegin is sent only if the process-to-recognize swap succeeds.
        if (state.compareAndSet(CaptureState.cs_process.ordinal(), CaptureState.cs_recognize.ordinal()))
        {
            if (callback != null)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeBegin();
                    }
                });
            }
        }
    }
    
    private void notifyRecognizeEnd()
    {
        // Returns to cs_process rather than idle; recognize sets idle only after the result has
        // been handed off.
        if (state.compareAndSet(CaptureState.cs_recognize.ordinal(), CaptureState.cs_process.ordinal()))
        {
            if (callback != null)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeEnd();
                    }
                });
            }
        }
    }
    
    private void recognize(final Bitmap image)
    {
        notifyRecognizeBegin();
        
        // Blocks this worker thread until the kernel returns.
        final RecognitionResult result = kernel.recognize(image);
        
        notifyRecognizeEnd();

        // An error suppresses any status callback. A status of rs_error without an error matches
        // no branch, so no callback fires for it.
        if (result.error != KernelError.ke_no_error)
        {
            notifyKernelError(result.error);
        }
        else if (callback != null)
        {
            if (result.status == RecognitionResult.RecognizeStatus.rs_matched)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeMatched(result.names, image);
                    }
                });
            }
            else if (result.status == RecognitionResult.RecognizeStatus.rs_similar)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeSimilar(result.names, image);
                    }
                });
            }
            else if (result.status == RecognitionResult.RecognizeStatus.rs_need_more)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeNeedMore(image);
                    }
                });
            }
            else if (result.status == RecognitionResult.RecognizeStatus.rs_failed)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.recognizeFailed(image);
                    }
                });
            }
            else if (result.status == RecognitionResult.RecognizeStatus.rs_barcode)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        callback.barcodeDecoded(result.names, image);
                    }
                });
            }
        }
        
        // Reset to idle whatever the outcome, so the next recognizeCapture can arm another frame.
        state.set(CaptureState.cs_idle.ordinal());
    }
}
