/*
 * Holds the outcome of one recognition (status, error, matched names and request details) and
 * turns it into a slash-separated string and back. toString writes status, error, the RequestInfo
 * string, the name count and then each name, and the String constructor reads the same fields in
 * that order.
 */
package co.solnero.sdk;

import android.location.Location;

import co.solnero.sdk.KernelDefinition.KernelError;

import java.util.StringTokenizer;

public class RecognitionResult
{
    public RecognizeStatus status;
    public KernelError error;
    public String[] names;
    RequestInfo info;
    
    /**
     * Starts as rs_error with ke_no_error and no names; recognizeOnline changes status only on a
     * fail, matched or similar reply.
     */
    RecognitionResult(String name, Location locate)
    {
        status = RecognizeStatus.rs_error;
        error = KernelError.ke_no_error;
        names = null;
        info = new RequestInfo(name, locate);
    }

    RecognitionResult(String recognition)
    {
        // Names and the info string must not contain "/", or the tokens shift; a result saved with
        // null names has count 0 and comes back with an empty array.
        StringTokenizer tok = new StringTokenizer(recognition, "/");
        status = RecognizeStatus.valueOf(tok.nextToken());
        error = KernelError.valueOf(tok.nextToken());
        info = new RequestInfo(tok.nextToken());
        int count = Integer.parseInt(tok.nextToken());
        names = new String[count];
        for(int i = 0; i < count; ++i) {
            names[i] = tok.nextToken();
        }
    }
    
    public String toString()
    {
        int count = (names != null) ? names.length : 0;
        // Example: status rs_matched, no error and names a and b give
        // "rs_matched/ke_no_error/<info>/2/a/b".
        String recognition = status.toString() + "/" + error.toString() + "/" + info.toString() + "/" + Integer.toString(count);
        for(int i = 0; i < count; ++i) {
            recognition = recognition + "/" + names[i];
        }
        return recognition;
    }
    
    String statusToString()
    {
        switch(status)
        {
        case rs_error:
            return "Error";
        case rs_failed:
            return "Failed";
        case rs_matched:
            return "Matched";
        case rs_similar:
            return "Similar";
        case rs_need_more:
            return "Need more";
        default:
            return "Unknown status";
        }
    }

    public static enum RecognizeStatus
    {
        rs_error,
        rs_failed,
        rs_matched,
        rs_similar,
        rs_need_more
    }

}
