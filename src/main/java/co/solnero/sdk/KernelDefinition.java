/*
 * Shared constants for the SDK: preference key names, a zero Rect and Point, the error, mode and
 * preference enums used by the public API, and the server endpoint strings.
 */
package co.solnero.sdk;

import android.graphics.Point;
import android.graphics.Rect;

public class KernelDefinition
{
    // general definition
    static final String _funwish_sdk_version_ = "0.94";
    static final String _funwish_preference_ = "FUNWISH_PREFERENCE";
    static final String _funwish_uuid_ = "FUNWISH_UUID";
    static final String _funwish_update_ = "FUNWISH_UPDATE";
    static final String _funwish_history_ = "FUNWISH_HISTORY";
    
    ////
    // zero definition
    static final Rect rectZero = new Rect(0, 0, 0, 0);
    static final Point pointZero = new Point(0, 0);
        
    // kernel error
    public enum KernelError
    {
        /**
         * RecognitionResult parses these names back with valueOf, so renaming a constant breaks
         * parsing of strings saved under the old name.
         */
        ke_patch_failed,
        ke_update_failed,
        ke_not_ready,
        /**
         * Marks success; RecognitionResult starts with it, and CaptureActivity treats any other
         * value as an error.
         */
        ke_no_error,
        ke_unknown_error,
        ke_network_error,
        ke_username_not_set,
        ke_invalid_username,
        ke_invalid_bundle_id,
        ke_server_down,
        ke_server_in_maintenance,
        ke_service_invalid,
        ke_service_expired,
        ke_service_paused,
        ke_service_busy,
    }
    
    // kernel recognition mode
    public enum KernelMode
    {
        km_online,
        km_offline,
        km_sequence,
    }

    // kernel recognition prefer
    public enum KernelPrefer
    {
        kp_speed,
        kp_balance,
        kp_accurate,
    }

    // query server
    static final String _funwish_query_url_ = "http://cloud.service.example/serviceManagent/index.php/R_PRO_Tools/iphoneRecognitionResult/";
    static final String _funwish_update_url_ = "http://cloud.service.example/serviceManagent/index.php/update/updateData";
    static final String _funwish_history_url_ = "http://cloud.service.example/serviceManagent/index.php/update/recognitionData";
}
