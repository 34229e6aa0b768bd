/*
 * Robolectric tests of CaptureActivity and ScanActivity against a CloudServer whose temporary
 * account "acme" holds two references. The test class is the callback of every activity it builds
 * and records each callback as a short string in events. answer() feeds a frame repeatedly until
 * begin, end and one result have arrived, while ignored() feeds it once and returns what followed.
 * The camera and frames come from ScanExample's createSurface and frame. The tests cover capture
 * on request, scanning gated by focus, motion and recognizeContinue, offline need-more rounds,
 * tap-to-focus, cameras without focus areas, and fitting the preview to the surface.
 */
package co.solnero.sdk;

import static co.solnero.sdk.CloudTest.addReference;
import static co.solnero.sdk.RecognitionKernelTest.grid;
import static co.solnero.sdk.RecognitionKernelTest.picture;
import static co.solnero.sdk.RecognitionKernelTest.qr;
import static demo.ScanExample.createSurface;
import static demo.ScanExample.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest implements CaptureActivity.CaptureCallback, ScanActivity.ScanCallback
{
    /**
     * The folder is a new one for each test, and setUp fills it with the acme account.
     */
    @Rule
    public TemporaryFolder accounts = new TemporaryFolder();

    CloudServer cloud;
    /**
     * A columns pattern with 10-pixel cells, 160x160 pixels; it is the reference that most tests
     * expect to match.
     */
    final Bitmap stripes = picture(grid(64, 0, 0, 0), 10);
    /**
     * A copy-on-write list, so the copy taken in answer never conflicts with an add.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        File account = accounts.newFolder("acme");
        // addReference gives each later reference a newer timestamp, so rows is newer than
        // stripes.
        addReference(account, "stripes", stripes);
        addReference(account, "rows", picture(grid(0, 64, 0, 0), 10));
        // The server's root is the temporary folder, so setUser("acme") names the folder made
        // above.
        cloud = new CloudServer(accounts.getRoot());
        cloud.start();
    }

    @After
    public void tearDown()
    {
        cloud.stop();
    }

    public void recognizeMatched(String[] names, Bitmap image)
    {
        events.add("matched " + Arrays.toString(names));
    }

    public void recognizeSimilar(String[] names, Bitmap image)
    {
        events.add("similar " + Arrays.toString(names));
    }

    public void recognizeNeedMore(Bitmap image)
    {
        events.add("need more");
    }

    public void recognizeFailed(Bitmap image)
    {
        events.add("failed");
    }

    public void recognizeBegin()
    {
        events.add("begin");
    }

    public void recognizeEnd()
    {
        events.add("end");
    }

    public void barcodeDecoded(String[] codes, Bitmap image)
    {
        events.add("code " + Arrays.toString(codes));
    }

    public void notifyError(KernelError error)
    {
        events.add("error " + error);
    }

    /** Sends the frame, as a camera keeps doing, until begin, end and an answer arrive; returns the events and clears them. */
    List<String> answer(Camera camera, byte[] frame) throws Exception
    {
        // The loop runs at most 200 rounds of 50 ms, about 10 s. Three events are begin, end and
        // one answer. The extra 100 ms and looper pass let any late event land in the result, so
        // that an exact assertEquals catches it.
        for (int wait = 0; wait < 200 && events.size() < 3; wait++)
        {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        // The events are copied before clearing, so the returned list keeps them.
        List<String> answer = new ArrayList<String>(events);
        events.clear();
        return answer;
    }

    /** Sends the frame once and returns whatever it caused. */
    List<String> ignored(Camera camera, byte[] frame) throws Exception
    {
        shadowOf(camera).invokePreviewCallback(frame);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return events;
    }

    static Camera.Parameters cameraParameters()
    {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    @Test
    public void captureActivityRecognizesOneFrameOnRequest() throws Exception
    {
        Camera.Parameters parameters = cameraParameters();
        // Starts the supported list afresh, so only the four sizes below are offered; the asserts
        // expect 1280x720 to be chosen, in NV21, with display orientation 90.
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int[] size : new int[][] {{1920, 1080}, {640, 480}, {1280, 720}, {800, 600}})
            shadowOf(parameters).addSupportedPreviewSize(size[0], size[1]);

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        activity.callback = this;
        activity.setUser("acme");
        Camera camera = createSurface(activity);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        assertEquals(720, camera.getParameters().getPreviewSize().height);

        byte[] frame = frame(stripes, 1280, 720);
        // A capture activity ignores frames until recognizeCapture is called, and one call yields
        // exactly one answer.
        assertTrue(ignored(camera, frame).isEmpty());
        activity.recognizeCapture();
        assertEquals(Arrays.asList("begin", "end", "matched [stripes]"), answer(camera, frame));

        // The 200x200 QR code is drawn at x 80..279 on a white 360x200 picture, and the picture is
        // then scaled to the preview size.
        Bitmap code = Bitmap.createBitmap(360, 200, Bitmap.Config.ARGB_8888);
        code.eraseColor(Color.WHITE);
        activity.setDecodeBarCode(true);
        activity.recognizeCapture();
        assertEquals(Arrays.asList("begin", "end", "code [capture]"), answer(camera, frame(qr(code, "capture", 80), 1280, 720)));

        // This activity never gets setUser, so its capture reports ke_username_not_set through
        // notifyError; contains is used because the order of the other events is not fixed.
        CaptureActivity anonymous = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        anonymous.callback = this;
        camera = createSurface(anonymous);
        anonymous.recognizeCapture();
        assertTrue(answer(camera, frame).contains("error ke_username_not_set"));
    }

    @Test
    public void scanActivityScansAfterFocusWhileStillAndPausesOnAnswers() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The linear-acceleration sensor is added before the activity is built, so that the
        // activity can find it when it starts.
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        activity.callback = this;
        activity.setUser("acme");
        Camera camera = createSurface(activity);
        byte[] frame = frame(stripes, 640, 480);
        // No autofocus has been reported yet, so the frame is ignored.
        assertTrue(ignored(camera, frame).isEmpty());

        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Arrays.asList("begin", "end", "matched [stripes]"), answer(camera, frame));
        // After an answer, scanning pauses until recognizeContinue.
        assertTrue(ignored(camera, frame).isEmpty());

        activity.recognizeContinue();
        // With 0.6 on each axis the activity still ignores frames; after 0.1 on each axis scanning
        // resumes.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[] {0.6f, 0.6f, 0.6f}).build());
        assertTrue(ignored(camera, frame).isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[] {0.1f, 0.1f, 0.1f}).build());
        // The checkerboard is orthogonal to both references, so the scan fails.
        assertEquals(Arrays.asList("begin", "end", "failed"), answer(camera, frame(picture(grid(0, 0, 64, 0), 10), 640, 480)));
    }

    @Test
    public void scanActivityAsksForMoreFramesOffline() throws Exception
    {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        activity.callback = this;
        activity.setUser("acme");
        // Offline mode recognizes from local data, so loadKernelData has to run before any frame
        // arrives.
        activity.setRecognizeMode(KernelMode.km_offline);
        activity.loadKernelData();
        Camera camera = createSurface(activity);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // correlation about 0.8 with stripes: need_more twice, then matched
        assertEquals(Arrays.asList("begin", "end", "matched [stripes]"), answer(camera, frame(picture(grid(64, 48, 0, 0), 10), 640, 480)));
    }

    @Test
    public void tapFocusesAroundTheTapAndPausesUntilFocused() throws Exception
    {
        // Both modes are offered. The activity starts in continuous-video and switches to auto for
        // a tap.
        shadowOf(cameraParameters()).setSupportedFocusModes("continuous-video", "auto");
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        activity.callback = this;
        activity.setUser("acme");
        Camera camera = createSurface(activity);
        assertEquals("continuous-video", camera.getParameters().getFocusMode());

        // a tap at the top left of a 320x470 screen, over a 640x480 preview
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("auto", camera.getParameters().getFocusMode());
        // The expected rect touches the left (-1000) and bottom (1000) limits of the camera's
        // -1000..1000 focus-area space.
        assertEquals(new Rect(-1000, 757, -850, 1000), camera.getParameters().getFocusAreas().get(0).rect);
        byte[] frame = frame(stripes, 640, 480);
        // After a tap, frames are ignored until the focus callback reports success.
        assertTrue(ignored(camera, frame).isEmpty());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Arrays.asList("begin", "end", "matched [stripes]"), answer(camera, frame));
    }

    @Test
    public void camerasWithoutFocusAreasGetNone() throws Exception
    {
        // With no focus areas supported, neither activity type sets any, either at start or on a
        // tap.
        shadowOf(cameraParameters()).setMaxNumFocusAreas(0);
        for (Activity activity : new Activity[] {Robolectric.buildActivity(CaptureActivity.class).setup().get(), Robolectric.buildActivity(ScanActivity.class).setup().get()})
        {
            Camera camera = createSurface(activity);
            assertNull(camera.getParameters().getFocusAreas());
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertNull(camera.getParameters().getFocusAreas());
        }
    }

    @Test
    public void surfaceChangedFitsThePreviewOnce() throws Exception
    {
        shadowOf(cameraParameters()).addSupportedPreviewSize(1280, 720);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        createSurface(activity);
        // The holder returns a Surface on a SurfaceTexture, which is released at the end.
        final Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
        {
            public Surface getSurface()
            {
                return surface;
            }
        };
        SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The first call, at 1080x2160, makes the preview 1216 wide and centres it at x = (1080 -
        // 1216) / 2 = -68. The second call passes the preview's own 1216 width, and the x is still
        // expected to be -68, where centring again would give 0.
        for (int[] size : new int[][] {{1080, 2160}, {1216, 2160}})
        {
            activity.surfaceChanged(holder, PixelFormat.RGBA_8888, size[0], size[1]);
            assertEquals(1216, preview.getLayoutParams().width);
            assertEquals(2160, preview.getLayoutParams().height);
            assertEquals(-68, preview.getX(), 0);
        }
        surface.release();
    }
}
