/*
 * Tests of RecognitionKernel against a CloudServer on a temporary account "acme" that starts with
 * two references, stripes and rows. Each test gets a new kernel for that user, and its error
 * callback appends to errors in order. The tests cover online recognition with similar matches and
 * a region, errors reported both in the result and to the callback, location logging, offline data
 * with no update, patch, full download and expiry, the upload of offline history, and sequence
 * mode falling back online. The helpers data, settle and history inspect the kernel's local files,
 * background threads and stored history count.
 */
package co.solnero.sdk;

import static co.solnero.sdk.RecognitionKernelTest.grid;
import static co.solnero.sdk.RecognitionKernelTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import co.solnero.sdk.RecognitionResult.RecognizeStatus;
import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
    @Rule
    public TemporaryFolder accounts = new TemporaryFolder();

    CloudServer cloud;
    File account;
    Context context = RuntimeEnvironment.getApplication();
    RecognitionKernel kernel;
    /**
     * Errors from the kernel callback, in arrival order; several tests assert the exact list.
     */
    final List<KernelError> errors = new ArrayList<KernelError>();

    final Bitmap stripes = picture(grid(64, 0, 0, 0), 10);
    final Bitmap board = picture(grid(0, 0, 64, 0), 10);

    /** Adds a reference picture to the account, newer than those already there. */
    static void addReference(File account, String name, Bitmap picture) throws Exception
    {
        File file = new File(account, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        file.setLastModified(1000000000000L + account.list().length * 1000L);
    }

    @Before
    public void setUp() throws Exception
    {
        account = accounts.newFolder("acme");
        addReference(account, "stripes", stripes);
        addReference(account, "rows", picture(grid(0, 64, 0, 0), 10));
        cloud = new CloudServer(accounts.getRoot());
        cloud.start();
        kernel = new RecognitionKernel(context);
        kernel.callback = new RecognitionKernel.KernelCallback()
        {
            public void notifyKernelError(KernelError error)
            {
                errors.add(error);
            }
        };
        kernel.setUser("acme");
    }

    @After
    public void tearDown()
    {
        // reportsErrorsInTheResultAndToTheCallback stops the server itself and sets it to null.
        if (cloud != null)
            cloud.stop();
    }

    File data(String extension)
    {
        // The kernel keeps its local data for acme in a folder under the external files dir; the
        // tests use the extensions info, desc, tree and sqlite.
        return new File(context.getExternalFilesDir(null), "funwish/acme." + extension);
    }

    /** Waits until the kernel's background threads (the history upload) have ended. */
    static void settle() throws InterruptedException
    {
        for (boolean busy = true; busy; )
        {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().startsWith(RecognitionKernel.class.getName() + "$"))
                {
                    thread.join();
                    busy = true;
                }
        }
    }

    int history()
    {
        // The count of offline results held for upload: one offline match raises it to 1, and a
        // later load that uploads resets it to 0.
        return context.getSharedPreferences("FUNWISH_PREFERENCE", Context.MODE_PRIVATE).getInt("FUNWISH_HISTORY", 0);
    }

    @Test
    public void recognizesOnline()
    {
        RecognitionResult matched = kernel.recognize(stripes);
        assertEquals(RecognizeStatus.rs_matched, matched.status);
        assertArrayEquals(new String[] {"stripes"}, matched.names);

        // correlation 0.8 with stripes, 0.6 with rows
        Bitmap near = picture(grid(64, 48, 0, 0), 10);
        // Without similar matching, a 0.8 correlation is a failure; with it, the best reference
        // comes back as similar.
        assertEquals(RecognizeStatus.rs_failed, kernel.recognize(near).status);
        kernel.setRecognizeSimilar(true);
        RecognitionResult similar = kernel.recognize(near);
        assertEquals(RecognizeStatus.rs_similar, similar.status);
        assertArrayEquals(new String[] {"stripes"}, similar.names);

        assertEquals(RecognizeStatus.rs_failed, kernel.recognize(board).status);

        // The scene is a 640x640 checkerboard with stripes pasted at (200,120), and the rect
        // covers exactly the pasted 160x160 block.
        Bitmap scene = picture(grid(0, 0, 64, 0), 40);
        int[] pixels = new int[160 * 160];
        stripes.getPixels(pixels, 0, 160, 0, 0, 160, 160);
        scene.setPixels(pixels, 0, 160, 200, 120, 160, 160);
        assertArrayEquals(new String[] {"stripes"}, kernel.recognize(scene, new Rect(200, 120, 360, 280)).names);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void reportsErrorsInTheResultAndToTheCallback()
    {
        // This kernel shares the callback, so its errors go into the same list.
        RecognitionKernel anonymous = new RecognitionKernel(context);
        anonymous.callback = kernel.callback;
        RecognitionResult unnamed = anonymous.recognize(stripes);
        assertEquals(KernelError.ke_username_not_set, unnamed.error);
        // Only the start and end of the string form are fixed, status, error and names at the
        // front and a count of 0 at the end.
        assertTrue(unnamed.toString().startsWith("rs_error/ke_username_not_set/null="));
        assertTrue(unnamed.toString().endsWith("/0"));
        // The expected error list shows that setUser(null) itself reports ke_invalid_username, the
        // second entry, before the null picture's ke_unknown_error.
        anonymous.setUser(null);
        assertEquals(KernelError.ke_unknown_error, kernel.recognize(null).error);
        anonymous.setUser("nobody");
        assertEquals(KernelError.ke_invalid_username, anonymous.recognize(stripes).error);

        // Stopping the server and clearing the field leave tearDown nothing to stop, and the next
        // online call fails with ke_network_error.
        cloud.stop();
        cloud = null;
        assertEquals(KernelError.ke_network_error, kernel.recognize(stripes).error);
        assertEquals(Arrays.asList(KernelError.ke_username_not_set, KernelError.ke_invalid_username, KernelError.ke_unknown_error,
                KernelError.ke_invalid_username, KernelError.ke_network_error), errors);
    }

    @Test
    public void sendsTheLocationWhileLogging()
    {
        kernel.setLogLocation(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        // The fix reaches the kernel once the main looper runs; the result's info then carries it,
        // in fields named latitude and longtitude.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        RequestInfo info = kernel.recognize(stripes).info;
        assertTrue(info.hasLocation);
        assertEquals(25.033, info.latitude, 1e-9);
        assertEquals(121.565, info.longtitude, 1e-9);

        kernel.setLogLocation(false);
        assertFalse(kernel.recognize(stripes).info.hasLocation);
    }

    @Test
    public void downloadsPatchesAndExpiresTheData() throws Exception
    {
        kernel.setRecognizeMode(KernelMode.km_offline);
        assertEquals(KernelError.ke_no_error, kernel.loadKernelData());
        assertTrue(kernel.isKernelReady());
        assertArrayEquals(new String[] {"stripes"}, kernel.recognize(stripes).names);

        // no update: the local files stay as they are
        data("info").setLastModified(0);
        assertEquals(KernelError.ke_no_error, kernel.loadKernelData());
        assertEquals(0, data("info").lastModified());

        // a patch keeps the local lines, marked here by a trailing space that the matcher ignores
        List<String> desc = new ArrayList<String>();
        for (String line : Files.readAllLines(data("desc").toPath()))
            desc.add(line + " ");
        Files.write(data("desc").toPath(), desc);
        // board is newer than the local data, so the reload patches it in: the .desc then has 3
        // lines and the first keeps its marker.
        addReference(account, "board", board);
        kernel.loadKernelData();
        assertArrayEquals(new String[] {"board"}, kernel.recognize(board).names);
        desc = Files.readAllLines(data("desc").toPath());
        assertEquals(3, desc.size());
        assertTrue(desc.get(0).endsWith(" "));

        // a .desc that lost a line takes no patch: the complete data are downloaded instead
        Files.write(data("desc").toPath(), desc.subList(0, 2));
        Bitmap pairs = picture(grid(0, 0, 0, 64), 10);
        addReference(account, "pairs", pairs);
        kernel.loadKernelData();
        desc = Files.readAllLines(data("desc").toPath());
        assertEquals(4, desc.size());
        assertFalse(desc.get(0).endsWith(" "));
        assertArrayEquals(new String[] {"pairs"}, kernel.recognize(pairs).names);
        assertArrayEquals(new String[] {"board"}, kernel.recognize(board).names);
        assertTrue(errors.isEmpty());

        // An EXPIRED file in the account makes the next load report ke_service_expired once and
        // delete all four local files, so the kernel is no longer ready.
        new File(account, "EXPIRED").createNewFile();
        kernel.loadKernelData();
        assertEquals(Arrays.asList(KernelError.ke_service_expired), errors);
        assertFalse(data("info").exists() || data("desc").exists() || data("tree").exists() || data("sqlite").exists());
        assertFalse(kernel.isKernelReady());
    }

    @Test
    public void uploadsTheOfflineHistory() throws Exception
    {
        kernel.setRecognizeMode(KernelMode.km_offline);
        kernel.loadKernelData();
        assertEquals(RecognizeStatus.rs_matched, kernel.recognize(stripes).status);
        assertEquals(1, history());

        // The reload uploads the history on a background thread, which settle waits for; the
        // record names the local id img0, not the reference name.
        kernel.loadKernelData();
        settle();
        assertEquals(0, history());
        assertEquals(1, cloud.records.size());
        Map<String, String> record = cloud.records.get(0);
        assertEquals("acme", record.get("username"));
        assertEquals("matched", record.get("status"));
        assertEquals("img0", record.get("names"));
    }

    @Test
    public void sequenceFallsBackOnline() throws Exception
    {
        kernel.setRecognizeMode(KernelMode.km_sequence);
        kernel.loadKernelData();
        // board is added after the local data were loaded, so it is missing from them. stripes is
        // matched offline and counts in the history, while board is matched online and leaves the
        // count at 1.
        addReference(account, "board", board);

        assertArrayEquals(new String[] {"stripes"}, kernel.recognize(stripes).names);
        assertEquals(1, history()); // matched offline
        assertArrayEquals(new String[] {"board"}, kernel.recognize(board).names);
        assertEquals(1, history()); // matched online
    }
}
