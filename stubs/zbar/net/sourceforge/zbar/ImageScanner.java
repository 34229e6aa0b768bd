// Stand-in for ZBar's Java binding (net.sourceforge.zbar). It hands the decoding to ZXing and
// reports every QR code and 1-D barcode found in a Y800 picture.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner
{
    private SymbolSet results = new SymbolSet();

    /**
     * ZBar's symbology settings. ZXing reports whole symbols only and decodes every format the SDK
     * asks for, so no setting changes what is decoded.
     */
    public void setConfig(int symbology, int config, int value)
    {
    }

    /** Decodes a Y800 image; returns how many symbols it found, which getResults() then holds. */
    public int scanImage(Image image)
    {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.grey, image.width, image.height, 0, 0, image.width, image.height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try
        {
            GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
            for (Result result : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints))
            {
                results.add(new Symbol(result.getText()));
            }
        }
        catch (NotFoundException e)
        {
            return 0;
        }
        return results.size();
    }

    public SymbolSet getResults()
    {
        return results;
    }
}
