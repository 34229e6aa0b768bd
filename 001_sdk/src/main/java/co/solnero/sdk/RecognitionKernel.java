/*
 * Runs image recognition against a remote service. Settings chosen through the setters are held in
 * fields. recognize checks the username and image, then recognizeOnline crops and downscales the
 * bitmap and builds a RecognitionResult that captures the user name, UTC time and last known
 * location. sendRecognizeRequest writes the image as a JPEG, wraps it in a password-protected zip,
 * posts it as a multipart form with device and request details, and returns the raw response text,
 * which recognizeOnline parses as JSON into status, error and names. The object is also its own
 * location listener, so the coordinates it stores are the ones attached to later requests, and
 * setUser must be called before recognize or each result carries ke_username_not_set.
 */
package co.solnero.sdk;

import static co.solnero.sdk.KernelDefinition._funwish_preference_;
import static co.solnero.sdk.KernelDefinition._funwish_uuid_;
import static co.solnero.sdk.KernelDefinition._funwish_sdk_version_;
import static co.solnero.sdk.KernelDefinition.rectZero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import co.solnero.sdk.KernelDefinition.KernelPrefer;
import co.solnero.sdk.RecognitionResult.RecognizeStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionKernel  implements LocationListener {

    // User Settings variables
    private String username;
    /**
     * Starts as km_online, and setRecognizeMode accepts no other mode, so recognize always takes
     * the online path unless this is changed.
     */
    private KernelMode kernelmode;
    /**
     * Picks the longest-edge limit used in recognizeOnline: 480 for speed, 640 for balance, 720
     * for accurate; starts as kp_speed.
     */
    private KernelPrefer kernelprefer;
    private LocationManager locationManager;
    /**
     * When false, a "similar" answer from the server is reported as rs_failed instead of
     * rs_similar.
     */
    private Boolean similarRecognize;
    /**
     * Last fix from onLocationChanged; null until one arrives and reset to null when logging
     * stops. Each new RecognitionResult reads its coordinates at creation.
     */
    private Location location = null;
    private String bundleid;
    /**
     * Working folder inside the app's files directory for the temporary JPEG and zip of each
     * request.
     */
    private File directory;
    private SharedPreferences preferences;
    /**
     * Per-install device id, sent with each request and also used in the temporary file name and
     * the zip password.
     */
    private String uuid;
    /**
     * Optional listener that may stay null; it is called on the same thread as the setter or
     * recognize call that found the error.
     */
    public KernelCallback callback = null;
    
    public interface KernelCallback
    {
        /**
         * Receives the errors found by setUser, setRecognizeMode and recognize; it is not called
         * for a failed or similar match that carries no error.
         */
        public void notifyKernelError(KernelError error);
    }

    // Constructor
    public RecognitionKernel(Context context){
        // Initial Variables
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Sent as the bundleid field of every request; translateError maps the reply "Invalid
        // Bundle ID" to ke_invalid_bundle_id.
        bundleid = context.getPackageName();
        Log.i("[Kernel]", "Username " + bundleid);
        // Device UUID
        preferences = context.getSharedPreferences(_funwish_preference_, Context.MODE_PRIVATE);
        // The UUID is generated only when none is stored, so it stays the same across restarts
        // while the preferences are kept; commit writes it synchronously before construction
        // finishes.
        if(preferences.contains(_funwish_uuid_))
            uuid = preferences.getString(_funwish_uuid_, null);
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
            prefsPrivateEditor.putString(_funwish_uuid_,uuid);
            prefsPrivateEditor.commit();
        }
        // mkdir creates just this one folder inside the app's files directory; the temporary files
        // of every request are written here.
        directory = new File(context.getFilesDir() + "/funwish");
        if( !directory.exists()) directory.mkdir();
        
        // Parameters
        similarRecognize = false;
        kernelmode = KernelMode.km_online;
        kernelprefer = KernelPrefer.kp_speed;

        // Requests run on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lets the blocking network call in sendRecognizeRequest run on the caller's
        // thread without StrictMode stopping it; the policy applies to the whole thread that
        // constructs the kernel, not only to this object.
        StrictMode.setThreadPolicy(policy);
    }
    
    // User Settings Functions
    public void setUser(String user_name) {
        // A null name is rejected and leaves any earlier username in place; only the callback
        // hears about it.
        if(user_name != null) {
            username = user_name;
            Log.i("[Kernel]", "Username " + user_name);
        } else {
            Log.i("[Kernel]", "Error: Invalid username");
            if(callback != null)
                callback.notifyKernelError(KernelError.ke_invalid_username);
        }
    }
    
    public void setLogLocation(Boolean enable) {
        if(locationManager != null) {
            String provider = null;
            if(enable)
            {
                // Logging location information
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                // With enabledOnly true, getBestProvider returns null when no enabled provider is
                // available, and then no updates are registered.
                provider = locationManager.getBestProvider(criteria, true);
                if(provider == null)
                    Log.i("[Kernel]", "Can't find location provider");
                else
                {
                    // Zero minimum time and distance ask for every update; each one replaces the
                    // stored location through onLocationChanged.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    Log.i("[Kernel]", "Start log location");
                }
            } else {
                // Clearing the stored location means results built after this carry no
                // coordinates, so their requests omit lat and lon.
                locationManager.removeUpdates(this);
                location = null;
                Log.i("[Kernel]", "Stop log location");
            }
        } else {
            Log.i("[Kernel]", "No location service");
        }
    }
    
    // Recognition Settings Functions
    public void setRecognizeSimilar(Boolean enable) {
        // Enable/Disable similar recognition
        similarRecognize = enable;
        Log.i("[Kernel]", "Similar recognize " + (enable?"enabled":"disabled"));
    }

    public void setRecognizeMode(KernelMode mode) {
        // Only online mode is accepted; any other mode keeps the current mode and reports
        // ke_service_invalid.
        if(mode == KernelMode.km_online)
        {
            kernelmode = mode;
            Log.i("[Kernel]", "Enable online mode");
        } else {
            Log.i("[Kernel]", "Error: invalid service");
            if(callback != null)
                callback.notifyKernelError(KernelError.ke_service_invalid);
        }
    }

    public void setRecognizePrefer(KernelPrefer prefer) {
        // The switch only logs; the value is stored afterwards in every case and read by
        // recognizeOnline when sizing the image.
        switch(prefer)
        {
        case kp_speed:
            Log.i("[Kernel]", "Prefer speed");
            break;
        case kp_balance:
            Log.i("[Kernel]", "Prefer balance");
            break;
        case kp_accurate:
            Log.i("[Kernel]", "Prefer accurate");
            break;
        }
        kernelprefer = prefer;
    }

    // Recognition Functions
    public RecognitionResult recognize(Bitmap image) {
        // rectZero is the marker for no crop, checked in recognizeOnline.
        return recognize(image, rectZero);
    }

    public RecognitionResult recognize(Bitmap image, Rect region) {
        RecognitionResult result = null;
        // Checks run in order: missing username, then null image, then mode; each early failure
        // still returns a result with status rs_error and the current location.
        if(username == null) {
            Log.i("[Recognize]", "Error: Username not set");
            result = new RecognitionResult(username, location);
            result.error = KernelError.ke_username_not_set;
        } else if(image == null) {
            Log.i("[Recognize]", "Error: Null image");
            result = new RecognitionResult(username, location);
            result.error = KernelError.ke_unknown_error;
        } else if(kernelmode == KernelMode.km_online)
            result = recognizeOnline(image, region);
        else if(kernelmode == KernelMode.km_offline) {
            Log.i("[Kernel]", "Error: invalid service");
            result = new RecognitionResult(username, location);
            result.error = KernelError.ke_service_invalid;
        }
        
        // Notify kernel error
        if(result.error != KernelError.ke_no_error && callback != null)
            callback.notifyKernelError(result.error);
        
        return result;
    }

    // Location Events
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept; it is read when the next RecognitionResult is built.
        this.location = location;
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    public void onProviderEnabled(String provider) {}
    public void onProviderDisabled(String provider) {}
    
    // Private functions
    private KernelError translateError(String errstr, String tag) {
        // Server error texts are matched exactly and case-sensitively; any other text, and also
        // "Unsupport Image Format", yields ke_unknown_error. The tag only prefixes the log line.
        if(errstr.equals("Invalid Username")) {
            Log.i("[" + tag +"]", "Error: Invalid username");
            return KernelError.ke_invalid_username;
        }
        if(errstr.equals("Invalid Bundle ID")) {
            Log.i("[" + tag +"]", "Error: Invalid bundle id");
            return KernelError.ke_invalid_bundle_id;
        }
        if(errstr.equals("Upload Failed")) {
            Log.i("[" + tag +"]", "Erorr: Upload failed");
            return KernelError.ke_network_error;
        }
        if(errstr.equals("Unsupport Image Format")) {
            Log.i("[" + tag +"]", "Error: Unknown error");
            return KernelError.ke_unknown_error;
        }
        if(errstr.equals("Server Down")) {
            Log.i("[" + tag +"]", "Error: Server down");
            return KernelError.ke_server_down;
        }
        if(errstr.equals("Server in Maintenance")) {
            Log.i("[" + tag +"]", "Error: Server in maintenance");
            return KernelError.ke_server_in_maintenance;
        }
        if(errstr.equals("Service Paused")) {
            Log.i("[" + tag +"]", "Error: Service paused");
            return KernelError.ke_service_paused;
        }
        if(errstr.equals("Service Expired")) {
            Log.i("[" + tag +"]", "Error: Service expired");
            return KernelError.ke_service_expired;
        }
        if(errstr.equals("Service Invalid")) {
            Log.i("[" + tag +"]", "Error: Service invalid");
            return KernelError.ke_service_invalid;
        }
        Log.i("[" + tag +"]", "Error: Unknown error");
        return KernelError.ke_unknown_error;
    }

    /**
     * Returns the raw response body, or null when writing the image, zipping, building the request
     * or sending fails; on each of those paths the temporary files are deleted once they exist.
     */
    private String sendRecognizeRequest(Bitmap image, RequestInfo info) {
        // Write file
        Log.i("[Recognize]", "Packing data");
        // The file stem joins the request's UTC date and time with the device UUID, and the same
        // stem names the uploaded zip part.
        String fileName = info.date + info.time + uuid;
        File tempFile = new File(directory, fileName.concat(".jpg"));
        FileOutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(tempFile);
            // JPEG at quality 80; the stream is closed before zipping so the file on disk is
            // complete.
            image.compress(Bitmap.CompressFormat.JPEG, 80, fileStream);
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("[Recognize]", "Write temporal image error");
            return null;
        }
        // The zip password uses the same date, UUID and time as the file name, in a different
        // order.
        String password = info.date + uuid + info.time;
        // The archive path is the same for every call and is deleted after each request, so each
        // call starts a new archive holding one JPEG.
        File zipFile = new File(directory, "zip");
        try {
            ZipFile upload = new ZipFile(zipFile);
            ArrayList<File> files = new ArrayList<File>();
            files.add(tempFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
            upload.addFiles(files, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("[Recognize]", "Write to zip file error");
            tempFile.delete();
            zipFile.delete();
            return null;
        }
        // An archive that exists but is empty means nothing was added, so the request is
        // abandoned.
        if(zipFile.exists() == true && zipFile.length() == 0) {
            tempFile.delete();
            zipFile.delete();
            return null;
        }
        
        // Request data
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://cloud.recognition.example/serviceManagent/index.php/R_PRO_Tools/iphoneRecognitionResult/");
        try {
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addTextBody("username", info.name);
            multipartEntity.addTextBody("bundleid", bundleid);
            multipartEntity.addTextBody("sdk_version", _funwish_sdk_version_);
            multipartEntity.addTextBody("device_name", Build.MODEL);
            multipartEntity.addTextBody("device_version", Build.VERSION.RELEASE);
            multipartEntity.addTextBody("uuid", uuid);
            multipartEntity.addTextBody("date", info.date);
            multipartEntity.addTextBody("time", info.time);
            multipartEntity.addTextBody("zone", info.zone);
            // Coordinates are sent only when the RecognitionResult was built while a location was
            // known.
            if(info.hasLocation == true) {
                multipartEntity.addTextBody("lat", String.valueOf(info.latitude));
                multipartEntity.addTextBody("lon", String.valueOf(info.longtitude));
            }
            multipartEntity.addBinaryBody("userfile", zipFile, ContentType.DEFAULT_BINARY, fileName.concat(".zip"));
            httppost.setEntity(multipartEntity.build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("[Recognize]", "Load zip file error");
            tempFile.delete();
            zipFile.delete();
            return null;
        }
        Log.i("[Recognize]", "Send request");
        HttpResponse response = null;
        try {
            // A failed execute leaves response null; both temporary files are deleted below either
            // way, before the null check returns.
            response = httpclient.execute(httppost);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("[Recognize]", "Send request error");
        }
        tempFile.delete();
        zipFile.delete();
        Log.i("[Recognize]", "Get response");
        if(response == null) return null;

        StringBuilder data = new StringBuilder();
        try {
            // Lines are joined with newlines; a read failure keeps whatever was read, possibly an
            // empty string, which recognizeOnline then cannot parse and reports as
            // ke_network_error.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line = null;
            while((line = reader.readLine()) != null)
                data.append(line).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("[Recognize]", "Get response error");
        }
        // A new client is built for every request, and shutting down its connection manager
        // releases its connections.
        httpclient.getConnectionManager().shutdown();
        return data.toString();
    }

    /**
     * Crops first, then scales so the longest edge fits the preference limit while keeping the
     * aspect ratio, then sends and parses the reply.
     */
    private RecognitionResult recognizeOnline(Bitmap image, Rect region) {
        // Cutting image with region
        if(!region.equals(rectZero))
            image = Bitmap.createBitmap(image, region.left, region.top, region.width(), region.height());

        // Example: a 1920x1080 image with kp_speed gives maxsize 1920 and ratio 480/1920 = 0.25,
        // so it is scaled to 480x270; an image already within its limit keeps ratio 1 and is not
        // rescaled.
        float width_ratio = 1.0F;
        float maxsize = Math.max(image.getWidth(), image.getHeight());
        
        // Limit the longest edge depending on the preference
        if(kernelprefer == KernelPrefer.kp_accurate && maxsize > 720F)
            width_ratio = 720F / maxsize;
        else if(kernelprefer == KernelPrefer.kp_balance && maxsize > 640F)
            width_ratio = 640F / maxsize;
        else if(kernelprefer == KernelPrefer.kp_speed && maxsize > 480F)
            width_ratio = 480F / maxsize;
        
        if(width_ratio < 1.0F)
            image = Bitmap.createScaledBitmap(image, (int)(width_ratio * image.getWidth()), (int)(width_ratio * image.getHeight()), true);
        
        // Create Result by RequestInfo
        RecognitionResult result = new RecognitionResult(username, location);
        
        // Send request and get response string
        String data = sendRecognizeRequest(image, result.info);
        // Parse JSON if data is not null
        if(data == null) {
            Log.i("[Recognize]", "Error: Network error");
            result.error = KernelError.ke_network_error;
        } else {
            JSONObject json_data = null;
            try {
                // Unparsable text, including an empty body, counts as a network error and returns
                // with status rs_error.
                json_data = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("[Recognize]", "Error: Error parsing data");
                result.error = KernelError.ke_network_error;
                return result;
            }
            
            // Turn result to status as string
            String status = null;
            try {
                // A missing status field gives ke_unknown_error.
                status = json_data.getString("status");
            } catch(JSONException e) {
                e.printStackTrace();
                Log.i("[Recognize]", "Error: Error parsing data");
                result.error = KernelError.ke_unknown_error;
                return result;
            }
            // On "error" the status stays rs_error and only error is set from the server's text;
            // "fail", and "similar" while similar recognition is off, both become rs_failed.
            if(status.equals("error")) {
                String errstr = null;
                try {
                    errstr = json_data.getString("error");
                } catch(JSONException e) {
                    e.printStackTrace();
                    Log.i("[Recognize]", "Error: Error parsing data");
                    result.error = KernelError.ke_unknown_error;
                    return result;
                }
                result.error = translateError(errstr, "Recognize");
            } else if(status.equals("fail")) {
                result.status = RecognizeStatus.rs_failed;
            } else if(status.equals("matched")) {
                result.status = RecognizeStatus.rs_matched;
            } else if(status.equals("similar")) {
                if(similarRecognize == true)
                    result.status = RecognizeStatus.rs_similar;
                else
                    result.status = RecognizeStatus.rs_failed;
            } else {
                // An unrecognised status keeps rs_error and reports ke_unknown_error.
                Log.i("[Recognize]", "Error: Unknown error");
                result.error = KernelError.ke_unknown_error;
            }
            // Names are read only for matched or similar results; if the result array is missing
            // or unreadable, status drops to rs_failed while error stays ke_no_error, so the
            // callback is not told.
            if(result.status == RecognizeStatus.rs_matched || result.status == RecognizeStatus.rs_similar)
            {
                try {
                    JSONArray preds = json_data.getJSONArray("result");
                    result.names = new String[preds.length()];
                    for(int i = 0; i < preds.length(); ++i) {
                        result.names[i] = preds.getString(i);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    result.status = RecognizeStatus.rs_failed;
                }
            }
        }
        return result;
    }
}
