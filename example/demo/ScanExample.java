// An example of an app that scans with the SDK, run under Robolectric with the cloud stand-in:
//
//     mvn -q test -Dtest=ScanExample [-Dframes=a.png,b.png]
//
// DemoScanActivity is what an app writes. The test method plays the device: it starts the cloud
// stand-in on the account in stubs/cloud/accounts/demo, launches the activity and hands it each
// picture as a camera frame.
package demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import co.solnero.sdk.KernelDefinition;
import co.solnero.sdk.ScanActivity;
import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ScanExample
{
    /**
     * An activity as an app would write it: it registers itself as its own ScanCallback and routes
     * every result callback through answer, so the answers count tells the test when a frame has
     * drawn a response.
     */
    public static class DemoScanActivity extends ScanActivity implements ScanActivity.ScanCallback
    {
        /**
         * Incremented by answer once for each matched, similar, failed, barcode or error callback;
         * scan() reads it before feeding a picture and polls it for a change.
         */
        final AtomicInteger answers = new AtomicInteger();

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // The settings below come after super.onCreate, and loadKernelData comes last so that
            // it sees the user "demo" and sequence mode already set.
            super.onCreate(savedInstanceState);
            callback = this;
            setUser("demo");
            setDecodeBarCode(true);
            setRecognizeSimilar(true);
            setRecognizeMode(KernelDefinition.KernelMode.km_sequence);
            loadKernelData();
        }

        public void recognizeMatched(String[] name, Bitmap image)
        {
            answer("  matched: " + Arrays.toString(name));
        }

        public void recognizeSimilar(String[] name, Bitmap image)
        {
            answer("  similar: " + Arrays.toString(name));
        }

        public void recognizeFailed(Bitmap image)
        {
            answer("  not recognized");
        }

        /**
         * Begin and end only print and do not go through answer, so they never end the wait loop
         * in scan().
         */
        public void recognizeBegin()
        {
            System.out.println("  recognizing...");
        }

        public void recognizeEnd()
        {
            System.out.println("  done");
        }

        public void barcodeDecoded(String[] code, Bitmap image)
        {
            answer("  code: " + Arrays.toString(code));
        }

        public void notifyError(KernelDefinition.KernelError error)
        {
            answer("  error: " + error);
        }

        private void answer(String line)
        {
            System.out.println(line);
            answers.incrementAndGet();
        }
    }

    /** The picture scaled to width x height, as an NV21 camera frame (full-range YCbCr). */
    public static byte[] frame(Bitmap picture, int width, int height)
    {
        Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, true);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int pixel = scaled.getPixel(x, y);
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // The luma weights are used full range, with no 16 offset, and give 0..255; the
                // byte cast keeps the low eight bits.
                nv21[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Each 2x2 block takes its chroma from its top-left pixel without averaging.
                if (y % 2 == 0 && x % 2 == 0)
                {
                    // For an even x, a chroma row holds width bytes, that is width/2 V,U pairs.
                    // For example, x=2, y=4 at width 640 gives 307200 + 2*640 + 2 = 308482 for V
                    // and 308483 for U.
                    int vu = width * height + (y / 2) * width + x;
                    nv21[vu] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                    nv21[vu + 1] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                }
            }
        }
        return nv21;
    }

    /** Creates the activity's surface as the platform does and returns the camera it opened. */
    public static Camera createSurface(android.app.Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        SurfaceView preview = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric does not create the surface, so each registered holder callback is called by
        // hand; the camera is then read from the activity's private field "camera".
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void scan() throws Exception
    {
        // The frames property is a comma-separated list of picture paths. By default the account's
        // own pictures come first, then a QR code and a picture that should not be recognized.
        String frames = System.getProperty("frames", "stubs/cloud/accounts/demo/square.png,stubs/cloud/accounts/demo/disc.png,"
                + "stubs/cloud/accounts/demo/bar.png,example/qr.png,example/unknown.png");
        // The server is started before the activity is built, whose onCreate loads kernel data,
        // and the finally block stops it even when a step throws.
        CloudServer cloud = new CloudServer(new File("stubs/cloud/accounts"));
        cloud.start();
        try
        {
            DemoScanActivity activity = Robolectric.buildActivity(DemoScanActivity.class).setup().get();
            Camera camera = createSurface(activity);
            // The scan activity ignores frames until autofocus reports success, as ActivityTest
            // checks, so a successful focus is simulated first.
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            Camera.Size size = camera.getParameters().getPreviewSize();

            // Each picture is converted at the camera's preview size, the frame size the activity
            // works with.
            for (String name : frames.split(","))
            {
                System.out.println(name);
                if (!new File(name).isFile())
                {
                    System.out.println("  no such file");
                    continue;
                }
                byte[] frame = frame(BitmapFactory.decodeFile(name), size.width, size.height);
                // the camera keeps sending the frame until the activity answers
                int answers = activity.answers.get();
                for (int wait = 0; wait < 300 && activity.answers.get() == answers; wait++)
                {
                    shadowOf(camera).invokePreviewCallback(frame);
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
                // After an answer the activity stops taking frames until recognizeContinue, which
                // is called here even when the wait timed out.
                activity.recognizeContinue();
            }
        }
        finally
        {
            cloud.stop();
        }
    }
}
