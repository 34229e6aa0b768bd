/*
 * Holds the outcome of one recognition: status, error, matched names and request info. It can be
 * written to a string with "/" between fields and rebuilt from that string.
 */
package co.solnero.sdk;

import android.location.Location;

import java.util.StringTokenizer;

import co.solnero.sdk.KernelDefinition.KernelError;

public class RecognitionResult
{
    public enum RecognizeStatus
    {
        rs_error,
        rs_failed,
        rs_matched,
        rs_similar,
        rs_need_more,
        rs_barcode,
    }
    
    public RecognizeStatus status;
    public KernelError error;
    public String[] names;
    
    RequestInfo info = null;
    
    /**
     * A fresh result starts as rs_error with ke_no_error until the recognition fills it in.
     */
    RecognitionResult(String username, Location location)
    {
        status = RecognizeStatus.rs_error;
        error = KernelError.ke_no_error;
        names = null;
        info = new RequestInfo(username, location);
    }
    
    /**
     * Reads status/error/info/count/name..., as toString writes it. A missing token throws
     * NoSuchElementException, an unknown enum name throws IllegalArgumentException, and a name
     * that contains "/" splits into extra tokens.
     */
    RecognitionResult(String data)
    {
        StringTokenizer tok = new StringTokenizer(data, "/");
        
        status = RecognizeStatus.valueOf(tok.nextToken());
        error = KernelError.valueOf(tok.nextToken());
        info = new RequestInfo(tok.nextToken());
        
        int length = Integer.parseInt(tok.nextToken());
        names = new String[length];
        for (int i = 0; i < length; ++i)
        {
            names[i] = tok.nextToken();
        }
    }
    
    @Override
    public String toString()
    {
        // Null names are written as count 0, which parses back as an empty array rather than null.
        int length = (names != null)? names.length: 0;
        
        String result = new String();
        result = result.concat(status.toString());
        result = result.concat("/");
        result = result.concat(error.toString());
        result = result.concat("/");
        result = result.concat(info.toString());
        result = result.concat("/");
        result = result.concat(Integer.toString(length));
        
        for (int i = 0; i < length; ++i)
        {
            result = result.concat("/");
            // A null element is written as the text "null".
            result = result.concat(String.valueOf(names[i]));
        }
        
        return result;
    }

    String statusToString()
    {
        switch (status)
        {
            case rs_error:      return "Error";
            case rs_failed:     return "Failed";
            case rs_matched:    return "Matched";
            case rs_similar:    return "Similar";
            case rs_need_more:  return "Need more";
            case rs_barcode:    return "Barcode";
            default:            return "Unknown status";
        }
    }
}
