/*
 * Test helpers and kernel tests, with no server involved. grid builds a 16x16 mix of four
 * orthogonal plus/minus patterns, picture draws it as grey cells, and qr paints a QR code into a
 * bitmap; ActivityTest and CloudTest use these too. One test decodes barcodes in a whole picture
 * or in a region. The other writes the four local data files by hand and checks offline matching,
 * similar matching, the need-more rounds and unloading.
 */
package co.solnero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import co.solnero.sdk.RecognitionResult.RecognizeStatus;

@RunWith(RobolectricTestRunner.class)
public class RecognitionKernelTest
{
    static final int SIDE = 16;

    /** Draws a SIDE x SIDE grid of grey cells, each cell scale pixels wide. */
    static Bitmap picture(int[] grid, int scale)
    {
        Bitmap bitmap = Bitmap.createBitmap(SIDE * scale, SIDE * scale, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < SIDE * scale; y++)
            for (int x = 0; x < SIDE * scale; x++)
            {
                int v = grid[(y / scale) * SIDE + x / scale];
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        return bitmap;
    }

    /**
     * 128 + a * (columns) + b * (rows) + c * (checkerboard) + d * (columns in pairs): the four
     * patterns are orthogonal, so each scores 0 against the others.
     */
    static int[] grid(int a, int b, int c, int d)
    {
        int[] grid = new int[SIDE * SIDE];
        for (int i = 0; i < grid.length; i++)
        {
            int sx = i % 2 == 0 ? 1 : -1, sy = (i / SIDE) % 2 == 0 ? 1 : -1, sx2 = (i / 2) % 2 == 0 ? 1 : -1;
            grid[i] = 128 + a * sx + b * sy + c * sx * sy + d * sx2;
        }
        return grid;
    }

    static Bitmap qr(Bitmap bitmap, String text, int left) throws Exception
    {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                bitmap.setPixel(left + x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    @Test
    public void decodesEveryBarcodeInThePictureOrInTheRegion() throws Exception
    {
        RecognitionKernel kernel = new RecognitionKernel(RuntimeEnvironment.getApplication());
        kernel.setUser("T");
        kernel.setDecodeBarCode(true);

        RecognitionResult one = kernel.recognize(qr(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), "solnero-1", 0));
        assertEquals(RecognizeStatus.rs_barcode, one.status);
        assertArrayEquals(new String[] {"solnero-1"}, one.names);

        // Two codes side by side: the whole picture yields both, while the right-hand rect yields
        // only "right".
        Bitmap two = qr(qr(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), "left", 0), "right", 200);
        assertEquals(2, kernel.recognize(two).names.length);
        RecognitionResult right = kernel.recognize(two, new Rect(200, 0, 400, 200));
        assertArrayEquals(new String[] {"right"}, right.names);
    }

    @Test
    public void recognizesOfflineFromLocalData() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        RecognitionKernel kernel = new RecognitionKernel(context);
        final List<KernelError> errors = new ArrayList<KernelError>();
        kernel.callback = new RecognitionKernel.KernelCallback()
        {
            public void notifyKernelError(KernelError error)
            {
                errors.add(error);
            }
        };

        // The local files for user T are written by hand: info lists ids one per line, desc holds
        // one line of 256 grey values per reference, and the sqlite table maps each id to a
        // reference name.
        File dir = new File(context.getExternalFilesDir(null), "funwish");
        FileWriter out = new FileWriter(new File(dir, "T.info"));
        out.write("img0\nimg1\n");
        out.close();
        out = new FileWriter(new File(dir, "T.desc"));
        for (int[] grid : new int[][] {grid(64, 0, 0, 0), grid(0, 64, 0, 0)})
        {
            StringBuilder line = new StringBuilder();
            for (int v : grid) line.append(v).append(' ');
            out.write(line.toString().trim() + "\n");
        }
        out.close();
        out = new FileWriter(new File(dir, "T.tree"));
        out.write("16\n");
        out.close();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "T.sqlite"), null);
        db.execSQL("CREATE TABLE imageRelation(name TEXT, orig_name TEXT)");
        db.execSQL("INSERT INTO imageRelation VALUES (?, ?), (?, ?)", new Object[] {"img0", "stripes", "img1", "rows"});
        db.close();

        kernel.setUser("T");
        kernel.setRecognizeMode(KernelMode.km_offline);
        // No server runs here, so the update fails with ke_update_failed, yet the kernel is ready
        // from the local files.
        kernel.loadKernelData();
        assertTrue(errors.contains(KernelError.ke_update_failed));
        assertTrue(kernel.isKernelReady());

        RecognitionResult matched = kernel.recognize(picture(grid(64, 0, 0, 0), 10));
        assertEquals(RecognizeStatus.rs_matched, matched.status);
        assertArrayEquals(new String[] {"stripes"}, matched.names);
        // Each offline match adds to the stored history count.
        assertEquals(1, context.getSharedPreferences("FUNWISH_PREFERENCE", Context.MODE_PRIVATE).getInt("FUNWISH_HISTORY", 0));

        assertEquals(RecognizeStatus.rs_failed, kernel.recognize(picture(grid(0, 0, 64, 0), 10)).status);

        // correlation 0.8 with img0, 0.6 with img1
        Bitmap near = picture(grid(64, 48, 0, 0), 10);
        kernel.setRecognizeSimilar(true);
        RecognitionResult similar = kernel.recognize(near);
        assertEquals(RecognizeStatus.rs_similar, similar.status);
        assertArrayEquals(new String[] {"stripes"}, similar.names);

        // Without similar matching, the same 0.8 picture gets need_more twice and then matched, so
        // the kernel counts repeats across calls.
        kernel.setRecognizeSimilar(false);
        assertEquals(RecognizeStatus.rs_need_more, kernel.recognize(near).status);
        assertEquals(RecognizeStatus.rs_need_more, kernel.recognize(near).status);
        assertEquals(RecognizeStatus.rs_matched, kernel.recognize(near).status);

        kernel.unloadKernelData();
        assertFalse(kernel.isKernelReady());
    }
}
