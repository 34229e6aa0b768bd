/*
 * Drives image recognition for one user, either by uploading the image to a remote service, by
 * matching it against locally loaded data through Matcher, or by trying offline first and falling
 * back to online, after optionally decoding barcodes. loadKernelData keeps the local data current:
 * it asks the server for an update and downloads and extracts a zip. It then either applies a
 * patch, with a backup to restore, or moves complete files into the data directory, and reloads
 * the matcher when the stored version tag changes. Offline matches are queued in SharedPreferences
 * as numbered history entries, which a separate thread uploads and removes one at a time. setUser
 * must be called before recognize or loadKernelData; a read-write lock keeps matching apart from
 * data reloads, and a second lock guards the history queue.
 */
package co.solnero.sdk;

import static co.solnero.sdk.KernelDefinition._funwish_history_;
import static co.solnero.sdk.KernelDefinition._funwish_preference_;
import static co.solnero.sdk.KernelDefinition._funwish_update_;
import static co.solnero.sdk.KernelDefinition._funwish_uuid_;
import static co.solnero.sdk.KernelDefinition._funwish_sdk_version_;
import static co.solnero.sdk.KernelDefinition.rectZero;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.solnero.sdk.KernelDefinition.KernelError;
import co.solnero.sdk.KernelDefinition.KernelMode;
import co.solnero.sdk.KernelDefinition.KernelPrefer;
import co.solnero.sdk.RecognitionResult.RecognizeStatus;

/**
 * Registers itself as a LocationListener so the latest fix is stored in location and attached to
 * request info for results and uploads.
 */
public class RecognitionKernel implements LocationListener {

	/**
	 * Receives errors reported by setUser, recognize and the update path; it is optional, and a
	 * null callback simply skips notification.
	 */
	public interface KernelCallback {
		void notifyKernelError(KernelError error);
	}

	public KernelCallback callback;
	
	// Username
	private String username;

	// Device UUID
	private String uuid;

	// Package name
	private String bundleid;

	// Preference
	private SharedPreferences preferences;

	// Data directory
	private File directory;

	// Similar recognize
	private Boolean similarRecognize;

	// Kernel mode and prefer
	private KernelMode kernelmode;
	/**
	 * These start as online mode and speed preference; kernelmode chooses the recognition path,
	 * and kernelprefer chooses the online resize limit and the value passed to the matcher.
	 */
	private KernelPrefer kernelprefer;

	// Matcher
	private Matcher matcher;
	/**
	 * The write lock is held while the matcher loads data, while a patch is applied and while
	 * complete files are moved into the data directory. The read lock is held around matching and
	 * reading names, so a reload never overlaps a match.
	 */
	private ReentrantReadWriteLock matcherLock;

	// History
	private ReentrantLock historyLock;

	// Location
	private LocationManager locationManager;
	/**
	 * Last fix from onLocationChanged; null until a fix arrives and again after location logging
	 * is disabled.
	 */
	private Location location;

	// Extension for update files
	private String[] patchExt = {"info.patch", "desc.patch"};
	/**
	 * patchExt are the files moved in before a patch is applied, fullPatchExt must all be present
	 * in an extracted patch and are moved in after it succeeds, and completeFileExt is the full
	 * data set that is checked, backed up, restored and cleared.
	 */
	private String[] fullPatchExt = {"info.patch", "desc.patch", "tree", "sqlite"};
	private String[] completeFileExt = {"info", "desc", "tree", "sqlite"};

	// Barcode scanner
	private ImageScanner scanner;
	/**
	 * When true and a scanner exists, recognize tries barcode decoding before any image matching.
	 */
	private Boolean decodeBarcode;

	/**
	 * Prepares settings and storage so later calls can start at once: the device UUID is generated
	 * on first run and persisted, the data directory is created, and the history counter is
	 * initialised to 0. Defaults are online mode, speed preference, similar recognition off and no
	 * barcode decoding.
	 */
	public RecognitionKernel(Context context) {
		
		callback = null;

		location = null;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		bundleid = context.getPackageName();
		Log.i("[Kernel]", "Username " + bundleid);
		
		// Load preference
		preferences = context.getSharedPreferences(_funwish_preference_, Context.MODE_PRIVATE);
		
		// Get device uuid
		if (preferences.contains(_funwish_uuid_)) {
			uuid = preferences.getString(_funwish_uuid_, null);
		}
		// Covers both a missing key and a stored null value; the new UUID is committed so later
		// requests from this install send the same one.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			Editor editor = preferences.edit();
			editor.putString(_funwish_uuid_, uuid);
			editor.commit();
		}
		
		// Create data directory
		if (context.getExternalFilesDir(null) != null) {
			// External app storage is preferred; when getExternalFilesDir returns null because it
			// is unavailable, the internal files directory is used instead.
			directory = new File(context.getExternalFilesDir(null) + "/funwish");
		} else {
			directory = new File(context.getFilesDir() + "/funwish");
		}
		if (!directory.exists()) {
			directory.mkdir();
		}

		// Default setting
		similarRecognize = false;
		kernelmode = KernelMode.km_online;
		kernelprefer = KernelPrefer.kp_speed;

		matcher = new Matcher();
		matcherLock = new ReentrantReadWriteLock();

		historyLock = new ReentrantLock();
		// The integer under the history key is the number of queued entries; the entries
		// themselves live under that key followed by their index, from 0 to count minus 1.
		if (!preferences.contains(_funwish_history_)) {
			Editor editor = preferences.edit();
			editor.putInt(_funwish_history_, 0);
			editor.commit();
		}

		// Barcode scanner
		scanner = null;
		decodeBarcode = false;

		// Allows all operations on the calling thread, so the blocking HTTP calls and file I/O in
		// this class do not raise StrictMode violations when called from the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	/**
	 * A null name leaves any earlier username in place and reports ke_invalid_username.
	 */
	public void setUser(String name) {
		if (name != null) {
			username = name;
			Log.i("[Kernel]", "Username " + username);
		} else {
			Log.i("[Kernel]", "Error: Invalid username");
			if (callback != null)
				callback.notifyKernelError(KernelError.ke_invalid_username);
		}
	}
	
	/**
	 * Enabling picks the best enabled provider for fine accuracy at low power and registers this
	 * object for every update (min time 0 ms, min distance 0 m). Disabling unregisters it and
	 * clears the last fix, so later requests carry no location.
	 */
	public void setLogLocation(Boolean enable) {
		if (locationManager != null) {
			String provider = null;
			if (enable) {
				Criteria cr = new Criteria();
				cr.setAccuracy(Criteria.ACCURACY_FINE);
				cr.setAltitudeRequired(false);
				cr.setBearingRequired(false);
				cr.setCostAllowed(true);
				cr.setPowerRequirement(Criteria.POWER_LOW);
				provider = locationManager.getBestProvider(cr, true);
				if (provider == null) {
					Log.i("[Kernel]", "Can't find location provider");
				} else {
					locationManager.requestLocationUpdates(provider, 0, 0, this);
					Log.i("[Kernel]", "Start log location");
				}		
			} else {
				locationManager.removeUpdates(this);
				location = null;
				Log.i("[Kernel]", "Stop log location");
			}
		} else {
			Log.i("[Kernel]", "No location service");
		}
	}

	/**
	 * The scanner is created once and kept when decoding is turned off, so turning decoding back
	 * on reuses it.
	 */
	public void setDecodeBarCode(Boolean enable) {
		if (enable) {
			decodeBarcode = true;
			if (scanner == null) {
				scanner = new ImageScanner();
				scanner.setConfig(1, 0, 0);
			}
			Log.i("[Kernel]", "Start decode barcode and QR code");
		} else {
			decodeBarcode = false;
			Log.i("[Kernel]", "Stop decode barcode and QR code");
		}
	}

	/**
	 * Changing the flag resets the matcher's similarity state first, so state built up under the
	 * other setting does not carry over.
	 */
	public void setRecognizeSimilar(Boolean enable) {
		if (similarRecognize != enable) {
			resetSimilarity();
		}
		similarRecognize = enable;
		Log.i("[Kernel]", "Similar recognize " + (enable ? "enabled" : "disabled"));
	}

	/**
	 * As with the similar flag, a change of mode resets the matcher's similarity state before the
	 * new mode is stored.
	 */
	public void setRecognizeMode(KernelMode mode) {
		if (kernelmode != mode) {
			resetSimilarity();
		}
		kernelmode = mode;
		if (mode == KernelMode.km_online) {
			Log.i("[Kernel]", "Enable online mode");
		} else if (mode == KernelMode.km_offline) {
			Log.i("[Kernel]", "Enable offline mode");
		} else if (mode == KernelMode.km_sequence) {
			Log.i("[Kernel]", "Enable sequence mode");
		}
	}

	/**
	 * Only the stored preference changes; it takes effect on the next recognize call.
	 */
	public void setRecognizePrefer(KernelPrefer prefer) {
		switch (prefer) {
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

	public RecognitionResult recognize(Bitmap image) {
		return recognize(image, rectZero);
	}

	/**
	 * Checks run in order: username, then image, then barcode, then the selected mode. A rectZero
	 * region means the whole image. Example in sequence mode: an offline result with status
	 * rs_failed triggers a second, online attempt, and that result replaces the first.
	 */
	public RecognitionResult recognize(Bitmap image, Rect region) {
		RecognitionResult result = null;

		// Check username
		if (username == null) {
			Log.i("[Recognize]", "Error: Username not set");
			result = new RecognitionResult(username, location);
			result.error = KernelError.ke_username_not_set;
			if (callback != null)
				callback.notifyKernelError(result.error);
			return result;
		}
		
		// Check input
		if (image == null) {
			Log.i("[Recognize]", "Error: Null image");
			result = new RecognitionResult(username, location);
			result.error = KernelError.ke_unknown_error;
			if (callback != null)
				callback.notifyKernelError(result.error);
			return result;
		}

		// Decode barcode and QR code
		if (decodeBarcode && scanner != null) {
			// A null result means no symbol was found, so recognition continues with image
			// matching.
			result = scanBarCode(image, region);
			if (result != null) {
				return result;
			}
		}

		// Recognize
		if (kernelmode == KernelMode.km_online) {
			result = recognizeOnline(image, region);
		} else if (kernelmode == KernelMode.km_offline) {
			result = recognizeOffline(image, region);
		} else if (kernelmode == KernelMode.km_sequence) {
			result = recognizeOffline(image, region);
			// Both a failed match and an error status fall back to the online request, whose
			// result replaces the offline one entirely.
			if (result.status == RecognizeStatus.rs_failed || result.status == RecognizeStatus.rs_error) {
				result = recognizeOnline(image, region);
			}
		}
		
		// The early returns above already reported their errors, so only errors from the mode
		// branches are reported here.
		if (result.error != KernelError.ke_no_error && callback != null) {
			callback.notifyKernelError(result.error);
		}

		return result;
	}

	/**
	 * Points the matcher at the user's files. If complete local data exists, it runs an update and
	 * then loads the local files. Otherwise it fetches the latest data, which loads the matcher
	 * itself when the version tag changes. The update error is returned only in the second case.
	 */
	public KernelError loadKernelData() {
		KernelError error = KernelError.ke_no_error;

		// Check username
		if (username == null) {
			Log.i("[Kernel]", "Error: Username not set");
			if (callback != null)
				callback.notifyKernelError(KernelError.ke_username_not_set);
			return KernelError.ke_username_not_set;
		}
		
		matcher.setTagDir(username, directory + "/");
		
		// Check local data
		if (FileManager.existData(username, directory, completeFileExt)) {
			// Request update, then load local data
			Thread thread = new Thread() {
				@Override
				public void run() {
					loadLatestData(username);
				}
			};
			thread.run();
			loadData();
			
		} else {
			// Load latest data
			error = loadLatestData(username);
		}
		return error;
	}
	
	/**
	 * Online mode needs no local data, so it is always ready; offline and sequence modes need a
	 * username and at least one loaded image in the matcher.
	 */
	public Boolean isKernelReady() {
		if ((kernelmode == KernelMode.km_offline) || (kernelmode == KernelMode.km_sequence)) {
			if (username != null && matcher.getTotalImages() != 0) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	public void unloadKernelData() {
		unloadData();
	}

	/**
	 * Delegates to the matcher; the mode and similar setters call it when their value changes.
	 */
	public void resetSimilarity() {
		matcher.resetSimilarity();
	}

	/**
	 * Stores each fix as it arrives, replacing the previous one.
	 */
	@Override
	public void onLocationChanged(Location locate) {
		location = locate;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Maps the server's error text to a KernelError and logs it under the given tag. Matching is
	 * exact and case sensitive: "Unsupport Image Format" and any unrecognised text both give
	 * ke_unknown_error, and "Upload Failed" gives ke_network_error.
	 */
	private KernelError translateError(String error, String tag) {
		if (error.equals("Invalid Username")) {
			Log.i("[" + tag + "]", "Error: Invalid username");
			return KernelError.ke_invalid_username;
		} else if (error.equals("Invalid Bundle ID")) {
			Log.i("[" + tag + "]", "Error: Invalid bundle id");
			return KernelError.ke_invalid_bundle_id;
		} else if (error.equals("Upload Failed")) {
			Log.i("[" + tag + "]", "Erorr: Upload failed");
			return KernelError.ke_network_error;
		} else if (error.equals("Unsupport Image Format")) {
			Log.i("[" + tag + "]", "Error: Unknown error");
			return KernelError.ke_unknown_error;
		} else if (error.equals("Server Down")) {
			Log.i("[" + tag + "]", "Error: Server down");
			return KernelError.ke_server_down;
		} else if (error.equals("Server in Maintenance")) {
			Log.i("[" + tag + "]", "Error: Server in maintenance");
			return KernelError.ke_server_in_maintenance;
		} else if (error.equals("Service Paused")) {
			Log.i("[" + tag + "]", "Error: Service paused");
			return KernelError.ke_service_paused;
		} else if (error.equals("Service Expired")) {
			Log.i("[" + tag + "]", "Error: Service expired");
			return KernelError.ke_service_expired;
		} else if (error.equals("Service Invalid")) {
			Log.i("[" + tag + "]", "Error: Service invalid");
			return KernelError.ke_service_invalid;
		} else {
			Log.i("[" + tag + "]", "Error: Unknown error");
			return KernelError.ke_unknown_error;
		}
	}

	/**
	 * Posts a multipart form with user, app, device, time and optional location fields, plus the
	 * last applied version tag stored under updateTag, if any. Returns null when the request
	 * itself fails; otherwise returns the body with each line followed by a newline. A failed read
	 * returns whatever was read so far, possibly an empty string.
	 */
	private String sendUpdateRequest(String updateTag) {
		RequestInfo request = new RequestInfo(username, location);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://cloud.sdkvendor.example/serviceManagent/index.php/update/updateData");

		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			builder.addTextBody("username", request.name);
			builder.addTextBody("bundleid", bundleid);
			builder.addTextBody("sdk_version", _funwish_sdk_version_);
			builder.addTextBody("device_name", android.os.Build.MODEL);
			builder.addTextBody("device_version", android.os.Build.VERSION.RELEASE);

			builder.addTextBody("uuid", uuid);
			builder.addTextBody("date", request.date);
			builder.addTextBody("time", request.time);
			builder.addTextBody("zone", request.zone);

			// Latitude and longitude are sent only when the request info captured a location fix.
			if (request.hasLocation) {
				builder.addTextBody("lat", String.valueOf(request.latitude));
				builder.addTextBody("lon", String.valueOf(request.longtitude));
			}

			// No tag is stored before the first successful update for this user, so that first
			// request carries no lastupdate field.
			String lastUpdate = preferences.getString(updateTag, null);
			if (lastUpdate != null) {
				builder.addTextBody("lastupdate", lastUpdate);
			}
			httppost.setEntity(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("[Update]", "Send request");
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Update]", "Send request error");
		}
		Log.i("[Update]", "Get response");

		if (response == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = null;
			while ((line = in.readLine()) != null) {
				result.append(line).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Update]", "Get response error");
		}
		// Shutting down the connection manager releases this client's connections once the body
		// has been read.
		httpclient.getConnectionManager().shutdown();
		return result.toString();
	}

	/**
	 * Uploads one stored history record with the same identifying fields as the other requests,
	 * plus the match status and the recognised names. Returns null on request failure, otherwise
	 * the response body.
	 */
	private String sendRecordRequest(RecognitionResult record) {
		RequestInfo request = record.info;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://cloud.sdkvendor.example/serviceManagent/index.php/update/recognitionData");

		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			builder.addTextBody("username", request.name);
			builder.addTextBody("bundleid", bundleid);
			builder.addTextBody("sdk_version", _funwish_sdk_version_);
			builder.addTextBody("device_name", android.os.Build.MODEL);
			builder.addTextBody("device_version", android.os.Build.VERSION.RELEASE);

			builder.addTextBody("uuid", uuid);
			builder.addTextBody("date", request.date);
			builder.addTextBody("time", request.time);
			builder.addTextBody("zone", request.zone);

			if (request.hasLocation) {
				builder.addTextBody("lat", String.valueOf(request.latitude));
				builder.addTextBody("lon", String.valueOf(request.longtitude));
			}

			// Any status other than rs_matched is sent as similar; recognizeOffline queues records
			// only for matched or similar results.
			String status = (record.status == RecognizeStatus.rs_matched)? "matched": "similar";
			builder.addTextBody("status", status);
			
			// Joins the names with commas, e.g. {"a", "b", "c"} becomes "a,b,c".
			String names = record.names[0];
			for (int i = 1; i < record.names.length; i++) {
				names = names + "," + record.names[i];
			}
			builder.addTextBody("names", names);
			httppost.setEntity(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("[History]", "Send request");
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[History]", "Send request error");
		}
		Log.i("[History]", "Get response");

		if (response == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = null;
			while ((line = in.readLine()) != null) {
				result.append(line).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[History]", "Get response error");
		}
		httpclient.getConnectionManager().shutdown();
		return result.toString();
	}

	/**
	 * Writes the image as a JPEG at quality 80, packs it into a password-protected zip, uploads
	 * the zip and removes both temporary files before reading the response. Returns null if any
	 * local step or the request fails.
	 */
	private String sendRecognizeRequest(Bitmap image, RequestInfo request) {
		// Pack image file
		Log.i("[Recognize]", "Packing data");
		// The temporary file name and the zip password are both built from the request's date,
		// time and device UUID, which are also sent as form fields.
		String title = request.date + request.time + uuid;
		File imgFile = new File(directory, title.concat(".jpg"));
		try {
			FileOutputStream imgFileOut = new FileOutputStream(imgFile);
			image.compress(Bitmap.CompressFormat.JPEG, 80, imgFileOut);
			imgFileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Write temporal image error");
			return null;
		}

		// Compress image file
		String zipPassword = request.date + uuid + request.time;
		// The zip has a fixed name in the data directory and is deleted on every exit path after
		// this point.
		File zipFile = new File(directory, "zip");
		try {
			ZipFile zip = new ZipFile(zipFile);
			ArrayList<File> filesToAdd = new ArrayList<File>();
			filesToAdd.add(imgFile);
			ZipParameters zipPara = new ZipParameters();
			zipPara.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			zipPara.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			zipPara.setEncryptFiles(true);
			zipPara.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			zipPara.setPassword(zipPassword);
			zip.addFiles(filesToAdd, zipPara);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Write to zip file error");
			imgFile.delete();
			zipFile.delete();
			return null;
		}
		
		// An empty archive means nothing was added, so the upload is abandoned.
		if (zipFile.exists() && zipFile.length() == 0) { 
			imgFile.delete();
			zipFile.delete();
			return null;
		}

		// Upload
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://cloud.sdkvendor.example/serviceManagent/index.php/R_PRO_Tools/iphoneRecognitionResult/");

		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			builder.addTextBody("username", request.name);
			builder.addTextBody("bundleid", bundleid);
			builder.addTextBody("sdk_version", _funwish_sdk_version_);
			builder.addTextBody("device_name", android.os.Build.MODEL);
			builder.addTextBody("device_version", android.os.Build.VERSION.RELEASE);

			builder.addTextBody("uuid", uuid);
			builder.addTextBody("date", request.date);
			builder.addTextBody("time", request.time);
			builder.addTextBody("zone", request.zone);

			if (request.hasLocation) {
				builder.addTextBody("lat", String.valueOf(request.latitude));
				builder.addTextBody("lon", String.valueOf(request.longtitude));
			}
			builder.addBinaryBody("userfile", zipFile, ContentType.DEFAULT_BINARY, title.concat(".zip"));
			httppost.setEntity(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Load zip file error");
			imgFile.delete();
			zipFile.delete();
			return null;
		}

		Log.i("[Recognize]", "Send request");
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Send request error");
		}

		// The files are removed once the request has completed or failed, before the body is read.
		imgFile.delete();
		zipFile.delete();
		Log.i("[Recognize]", "Get response");

		if (response == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = null;
			while ((line = in.readLine()) != null) {
				result.append(line).append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Get response error");
		}
		httpclient.getConnectionManager().shutdown();
		return result.toString();
	}

	/**
	 * The write lock makes any match wait until the reload finishes.
	 */
	private void loadData() {
		matcherLock.writeLock().lock();
		matcher.loadData();
		matcherLock.writeLock().unlock();
	}
	
	/**
	 * Reloads the matcher with an empty tag under the write lock, then restores the username tag
	 * so later loads read the user's files again. setTagDir itself is called outside the lock.
	 */
	private void unloadData() {
		matcher.setTagDir("", directory + "/");
		matcherLock.writeLock().lock();
		matcher.loadData();
		matcherLock.writeLock().unlock();
		matcher.setTagDir(username, directory + "/");
	}

	/**
	 * Called only from updateData while it holds the write lock.
	 */
	private Boolean applyPatch() {
		return matcher.applyPatch();
	}

	/**
	 * Starts the history upload on its own thread, then runs the update and reloads the matcher
	 * when the stored version tag has changed. Example: on first run beforeUpdate is null, so a
	 * successful update or a noupdate reply triggers a load; on later runs an unchanged tag skips
	 * the reload.
	 */
	private KernelError loadLatestData(String tag) {
		KernelError error = KernelError.ke_no_error;

		// Sync history
		Thread thread = new Thread() {
			@Override
			public void run() {
				syncHistory();
			}
		};
		thread.start();

		// Update
		String updateTag = _funwish_update_ + tag;
		String beforeUpdate = null;
		if (preferences.contains(updateTag)) {
			beforeUpdate = preferences.getString(updateTag, null);
		}

		// Update kernel data
		error = updateData(updateTag);
		// On success, the tag comparison decides whether to reload. On ke_patch_failed the whole
		// call repeats: updateData has removed the stored tag, so the repeated request carries no
		// lastupdate field and beforeUpdate is null, and a successful retry always reloads. Other
		// errors go to the callback.
		if (error == KernelError.ke_no_error) {
			String afterUpdate = null;
			if (preferences.contains(updateTag)) {
				afterUpdate = preferences.getString(updateTag, null);
			}

			// Reload the data if downloaded update files
			if (beforeUpdate == null || !(beforeUpdate.equals(afterUpdate))) {
				loadData();
			}
		} else if (error == KernelError.ke_patch_failed) {
			// If patch failed, request the update again
			error = loadLatestData(tag);

		} else if (callback != null) {
			callback.notifyKernelError(error);
		}
		return error;
	}

	/**
	 * Asks the server for changes since the stored tag and handles an error reply, noupdate, or a
	 * download that is then treated as a patch or a complete set. A failed request gives
	 * ke_update_failed, but an unparsable body gives ke_network_error. On success the new
	 * lastupdate value is stored under updateTag; after a failed patch the tag is removed.
	 */
	private KernelError updateData(String updateTag) {
		KernelError error = KernelError.ke_no_error;

		// Send update request
		String responseData = sendUpdateRequest(updateTag);

		if (responseData == null) {
			// Check network
			Log.i("[Update]", "Error: Network error");
			error = KernelError.ke_update_failed;
		} else {
			// Parser response data
			JSONObject resultDict;
			try {
				resultDict = new JSONObject(responseData);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("[Update]", "Error: Error parsing data");
				error = KernelError.ke_network_error;
				return error;
			}

			String status;
			try {
				status = resultDict.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("[Update]", "Error: Error parsing data");
				error = KernelError.ke_unknown_error;
				return error;
			}

			if (status.equals("error")) {
				// Error message
				String errorMsg;
				try {
					errorMsg = resultDict.getString("error");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("[Update]", "Error: Error parsing data");
					error = KernelError.ke_unknown_error;
					return error;
				}

				error = translateError(errorMsg, "Update");

				// Clear all local data if service expired
				if (error == KernelError.ke_service_expired) {
					// Removes the user's complete data files, as named by completeFileExt, from
					// the data directory.
					FileManager.clearData(username, directory, completeFileExt, false);
				}
			} else if (status.equals("noupdate")) {
				// Already up to date
				Log.i("[Update]", "Already up to date");
			} else {
				// Download update files
				String lastUpdate;
				String updateZipURL;
				try {
					lastUpdate = resultDict.getString("lastupdate");
					updateZipURL = resultDict.getString("url");
					Log.i("[Update]", updateZipURL + " " + lastUpdate);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("[Update]", "Error: Error parsing data");
					error = KernelError.ke_update_failed;
					return error;
				}
				
				// Download update zip file
				File updatePath = new File(directory, "update");
				if (!updatePath.exists()) {
					updatePath.mkdir();
				}
				
				File updateZip = new File(updatePath, "zip");
				try {
					URL url = new URL(updateZipURL);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();
					
					InputStream input = urlConnection.getInputStream();
					FileOutputStream output = new FileOutputStream(updateZip);
					byte data[] = new byte[1024];
					int count = 0;
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((count = input.read(data)) > 0) {
						output.write(data, 0, count);
					}
					output.close();
					input.close();
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("[Update]", "Error: Can't downloaad update files");
					error = KernelError.ke_update_failed;
					return error;
				}
				
				// Unzip update file
				String zipPassword = username + lastUpdate;
				try {
					ZipFile zip = new ZipFile(updateZip);
					if (zip.isEncrypted()) {
						zip.setPassword(zipPassword);
					}
					// Every entry is checked before anything is extracted, so a single entry that
					// resolves outside updatePath aborts the whole extraction with
					// ke_update_failed.
					for (Object header : zip.getFileHeaders()) {
						String entryName = ((FileHeader) header).getFileName();
						if (!isInsideDirectory(updatePath, new File(updatePath, entryName))) {
							throw new IOException("Zip entry outside target directory: " + entryName);
						}
					}
					zip.extractAll(updatePath.toString());
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("[Update]", "Error: Unzip update file error");
					error = KernelError.ke_update_failed;
					return error;
				}
				
				// Apply patch or copy complete files
				if (status.equals("patch")) { 
					Log.i("[Update]", "Get patch");
					if (FileManager.existData(username, updatePath, fullPatchExt)) {
						Log.i("Dbug1", "001");
						File backuppath = new File(directory, "backup");
						if (!backuppath.exists()) {
							Log.i("Dbug2", "002");
							backuppath.mkdir();
						}
						Log.i("Dbug3", "003");
						FileManager.copyData(username, directory, backuppath, completeFileExt, true);
						FileManager.moveData(username, updatePath, directory, patchExt, true);
						
						// The write lock covers applying the patch and the file moves that follow,
						// so matching waits until either the patched or the restored files are in
						// place.
						matcherLock.writeLock().lock();
						Log.i("Dbug4", "004");
						if (applyPatch()) {
							Log.i("Dbug5", "005");
							FileManager.moveData(username, updatePath, directory, fullPatchExt, true);
						} else {
							Log.i("Dbug6", "006");
							FileManager.moveData(username, backuppath, directory, completeFileExt, true);
							Log.i("[Update]", "Error: Patch apply failed");
							error = KernelError.ke_patch_failed;
						}
						Log.i("Dbug7", "007");
						matcherLock.writeLock().unlock();
						
						FileManager.clearData(username, backuppath, completeFileExt, true);
					} else {
						Log.i("Dbug8", "008");
						Log.i("[Update]", "Error: Downloaded patch not completed");
						error = KernelError.ke_update_failed;
					}
				} else if (status.equals("complete")) {
					Log.i("[Update]", "Get complete file");
					// A complete update replaces the live files by moving all four from the update
					// folder under the write lock, so the move cannot overlap a match.
					if (FileManager.existData(username, updatePath, completeFileExt)) {
						matcherLock.writeLock().lock();
						FileManager.moveData(username, updatePath, directory, completeFileExt, true);
						matcherLock.writeLock().unlock();
						Log.i("Dbug9", "009");
					} else {
						Log.i("[Update]", "Error: Downloaded files not completed");
						error = KernelError.ke_update_failed;
						Log.i("Dbug10", "0010");
					}
				} else {
					// Status undefined
					Log.i("[Update]", "Error: Undefined status");
					error = KernelError.ke_update_failed;
				}
				
				// Delete update zip and folder
				Log.i("updateZip befor","updateZip is ok");
				// Removes the archive and the update folder on every outcome that reaches here.
				updateZip.delete();
				updatePath.delete();
				Log.i("updateZip back","updateZip is ok");

				// Remember last version
				if (error == KernelError.ke_no_error) {
					Editor editor = preferences.edit();
					editor.putString(updateTag, lastUpdate);
					editor.commit();
				} else if (error == KernelError.ke_patch_failed) {
					Editor editor = preferences.edit();
					editor.remove(updateTag);
					editor.commit();
				}
			}
		}
		return error;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The appended
	 * separator stops a sibling such as update2 from matching a base named update. A target equal
	 * to the base itself does not match.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Uploads queued history oldest first, always reading entry 0. It stops on a network failure
	 * or an error reply, which is only logged through translateError, and returns on an unparsable
	 * reply. Each success removes entry 0 and shifts the rest down.
	 */
	private void syncHistory() {
		int totalHistory = preferences.getInt(_funwish_history_, 0);

		while (totalHistory > 0) {
			// Get history
			String data = preferences.getString(_funwish_history_+Integer.toString(0), null);
			RecognitionResult record = new RecognitionResult(data);

			// Send history
			String responseData = sendRecordRequest(record);

			if (responseData == null) {
				// Check network
				Log.i("[History]", "Error: Network error");
				break;
			} else {
				// Parser response data
				JSONObject resultDict;
				try {
					resultDict = new JSONObject(responseData);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("[History]", "Error: Error parsing data");
					return;
				}

				String status;
				try {
					status = resultDict.getString("status");

				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("[History]", "Error: Undefined response");
					return;
				}

				if (status.equals("error")) {
					String errorMsg;
					try {
						errorMsg = resultDict.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("[History]", "Error: Error parsing data");
						return;
					}

					// Check invalid username, bundle id
					translateError(errorMsg, "History");
					break;
				} else if (status.equals("success")) {
					// Remove history after uploaded
					historyLock.lock();
					// The count is re-read under the lock because recognizeOffline may have
					// appended entries since the loop began. Example: a count of 3 becomes 2,
					// entry 1 moves to 0, entry 2 moves to 1, key 2 is removed and the count is
					// stored as 2.
					totalHistory = preferences.getInt(_funwish_history_, 0) - 1;
					if (totalHistory >= 0) {
						// Shift down history by 1
						Editor editor = preferences.edit();
						for (int i = 0; i < totalHistory; i++) {
							data = preferences.getString(_funwish_history_ + Integer.toString(i + 1), null);
							editor.putString(_funwish_history_ + Integer.toString(i), data);
						}
						editor.remove(_funwish_history_ + Integer.toString(totalHistory));
						editor.putInt(_funwish_history_, totalHistory);
						editor.commit();
					}
					historyLock.unlock();
				}
			}
		}
	}
	
	/**
	 * Copies the whole bitmap, or only the region, into an ARGB pixel array, wraps it for the
	 * barcode library, converts it to Y800 and scans. Returns null when nothing is found;
	 * otherwise returns a result with status rs_barcode and one name per decoded symbol's data.
	 */
	private RecognitionResult scanBarCode(Bitmap image, Rect region) { 
		RecognitionResult result = null;
		Image zimage = null;
		
		int width = image.getWidth();
		int height = image.getHeight();
		if (region.equals(rectZero)) {
			int[] pixels = new int[width * height];
			image.getPixels(pixels, 0, width, 0, 0, width, height);
			zimage = new Image(width, height, "RGB4");
			zimage.setData(pixels);
			
		} else {
			// With a stride of region.width(), the region's rows are packed without gaps; e.g. a
			// 100x50 region fills 5000 ints.
			int[] pixels = new int[region.width() * region.height()];
			image.getPixels(pixels, 0, region.width(), region.left, region.top, region.width(), region.height());
			zimage = new Image(region.width(), region.height(), "RGB4");
			zimage.setData(pixels);
		}
		
		// Scan
		int total = scanner.scanImage(zimage.convert("Y800"));
		if (total > 0) {
			result = new RecognitionResult(username, location);
			result.status = RecognizeStatus.rs_barcode;
			// The array size comes from scanImage's count, and each symbol in the result set fills
			// the next slot.
			result.names = new String[total];
			int index = 0;
			SymbolSet symbols = scanner.getResults();
			for (Symbol symbol : symbols) {
				result.names[index] = symbol.getData();
				index++;
			}
		}
		
		return result;
	}

	/**
	 * Looks up each name's orig_name in the imageRelation table of the user's SQLite file. Names
	 * without a row keep their value, and if the database cannot be opened the input array is
	 * returned unchanged.
	 */
	private String[] mapOriginalName(String[] names) {
		// Load table file
		SQLiteDatabase db = null;
		try {
			String dbPath = directory + "/" + username + ".sqlite";
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("[Recognize]", "Error: Database open error");
			return names;
		}
		
		// Mapping name
		String[] originalNames = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			String sqlString = "SELECT orig_name FROM imageRelation WHERE name = ?";
			// The name is bound as a query parameter rather than concatenated into the SQL text.
			Cursor c = db.rawQuery(sqlString, new String[] { String.valueOf(names[i]) });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				originalNames[i] = c.getString(c.getColumnIndex("orig_name")); 
			} else {
				originalNames[i] = names[i];
			}
			if (c != null) {
				c.close();
			}
		}
		db.close();
		return originalNames;
	}
	
	/**
	 * Runs the local matcher on the optionally cropped image, scaled so its longer edge is at most
	 * 640. The matcher's integer status is compared with RecognizeStatus ordinals, so the two
	 * orders must agree. Matched or similar results with names are appended to the history queue
	 * and then renamed through the database; matched or similar with no names becomes rs_failed.
	 */
	private RecognitionResult recognizeOffline(Bitmap image, Rect region) {
		// Check kernel ready
		RecognitionResult result = new RecognitionResult(username, location);
		if (!isKernelReady()) {
			Log.i("[Kernel]", "Kernel not ready");
			result.error = KernelError.ke_not_ready;
			return result;
		}
		
		// Crop the image
		if (!region.equals(rectZero)) {
			// Region coordinates refer to the original bitmap, and createBitmap requires the
			// region to lie within it.
			image = Bitmap.createBitmap(image, region.left, region.top, region.width(), region.height());
		}
		
		// Resize the image
		float scale = 1;
		float maxEdge = Math.max(image.getWidth(), image.getHeight());
		// Example: a 1280x720 image has maxEdge 1280 and scale 0.5, so it is resized to 640x360.
		// Images whose longer edge is 640 or less are left unchanged.
		if (maxEdge > 640) {
			scale = 640 / maxEdge;
			image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
		}
		
		// Convert the image to a byte array
		Log.i("[Recognize]", "Send request");
		byte[] buffer = ImageProcessing.bitmapToByteArray(image);
		
		// Recognize
		matcherLock.readLock().lock();
		// Only the matching call and the later read of names hold the read lock; checkSimilar and
		// checkMatched run without it.
		matcher.recognize(buffer, image.getWidth(), image.getHeight(), kernelprefer.ordinal());
		matcherLock.readLock().unlock();
		Log.i("[Recognize]", "Get response");
		
		int status;
		if (similarRecognize) {
			status = matcher.checkSimilar();
		} else {
			status = matcher.checkMatched();
		}
		
		// Translate recognition error
		if (status == RecognizeStatus.rs_failed.ordinal()) {
			result.status = RecognizeStatus.rs_failed;
			
		} else if (status == RecognizeStatus.rs_matched.ordinal()) {
			result.status = RecognizeStatus.rs_matched;
			
		} else if (status == RecognizeStatus.rs_similar.ordinal()) {
			result.status = RecognizeStatus.rs_similar;
			
		} else if (status == RecognizeStatus.rs_need_more.ordinal()) {
			result.status = RecognizeStatus.rs_need_more;
			
		} else {
			// Any other value is treated as an error, and status keeps the RecognitionResult
			// default.
			result.error = KernelError.ke_unknown_error;
			return result;
		}
		
		// Get result
		if (status == RecognizeStatus.rs_matched.ordinal() || status == RecognizeStatus.rs_similar.ordinal()) {
			matcherLock.readLock().lock();
			result.names = matcher.getNames();
			matcherLock.readLock().unlock();
			
			
			if (result.names != null) {
				// Update history
		        historyLock.lock();
		        // The record is stored before mapOriginalName, so the queued history holds the
		        // matcher's names rather than the mapped ones.
		        int totalHistory = preferences.getInt(_funwish_history_, 0);
		        Editor editor = preferences.edit();
		        String data = result.toString();
		        editor.putString(_funwish_history_ + Integer.toString(totalHistory), data);
		        editor.putInt(_funwish_history_, totalHistory + 1);
		        editor.commit();
		        historyLock.unlock();
		        
		        // Convert file name to original name
		        result.names = mapOriginalName(result.names);
			} else {
				result.status = RecognizeStatus.rs_failed;
			}
		}

		return result;
	}

	/**
	 * Crops, scales according to the preference, uploads and parses the JSON reply. The replies
	 * fail, matched and similar set the result status, but similar counts as rs_failed unless
	 * similar recognition is on. Names come from the result array, and a missing or malformed
	 * array turns a match into rs_failed.
	 */
	private RecognitionResult recognizeOnline(Bitmap image, Rect region) {
		// Crop the image
		if (!region.equals(rectZero)) {
			image = Bitmap.createBitmap(image, region.left, region.top, region.width(), region.height());
		}
		
		// Resize the image
		float scale = 1;
		float maxEdge = Math.max(image.getWidth(), image.getHeight());
		// Example with kp_speed: a 1600x1200 image has maxEdge 1600 and scale 480/1600 = 0.3, so
		// it is sent as 480x360; with kp_accurate the same image is scaled to 720x540.
		if (kernelprefer == KernelPrefer.kp_accurate && maxEdge > 720) {
			scale = 720 / maxEdge;
		} else if (kernelprefer == KernelPrefer.kp_balance && maxEdge > 640) {
			scale = 640 / maxEdge;
		} else if (kernelprefer == KernelPrefer.kp_speed && maxEdge > 480) {
			scale = 480 / maxEdge;
		}
		
		if (scale < 1) {
			image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
		}
		
		// Query request info
		RecognitionResult result = new RecognitionResult(username, location);
		
		// Send request
		String responseData = sendRecognizeRequest(image, result.info);
		// A null response covers both a local packing failure and a failed request.
		if (responseData == null) {
			// Check network
			Log.i("[Recognize]", "Error: Network error");
			result.error = KernelError.ke_network_error;
		} else {
			// Parser response data
			JSONObject resultDict;
			try {
				resultDict = new JSONObject(responseData);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("[Recognize]", "Error: Error parsing data");
				result.error = KernelError.ke_network_error;
				return result;
			}

			// Parse status
			String status;
			try {
				status = resultDict.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("[Recognize]", "Error: Error parsing data");
				result.error = KernelError.ke_unknown_error;
				return result;
			}

			// Translate recognition error
			if (status.equals("error")) {
				String error;
				try {
					error = resultDict.getString("error");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("[Recognize]", "Error: Error parsing data");
					result.error = KernelError.ke_unknown_error;
					return result;
				}

				// The server's error text is mapped to a KernelError; status is left unchanged.
				result.error = translateError(error, "Recognize");
				
			} else if (status.equals("fail")) {
				result.status = RecognizeStatus.rs_failed;
				
			} else if (status.equals("matched")) {
				result.status = RecognizeStatus.rs_matched;
				
			} else if (status.equals("similar")) {
				result.status = (similarRecognize)? RecognizeStatus.rs_similar: RecognizeStatus.rs_failed;
				
			} else {
				Log.i("[Recognize]", "Error: Unknown error");
				result.error = KernelError.ke_unknown_error;
			}

			// Get result
			if (result.status == RecognizeStatus.rs_matched || result.status == RecognizeStatus.rs_similar) {
				try {
					JSONArray names = resultDict.getJSONArray("result");
					result.names = new String[names.length()];
					for (int i = 0; i < names.length(); i++) {
						result.names[i] = names.getString(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result.status = RecognizeStatus.rs_failed;
				}
			}
		}
		
		return result;
	}
}
