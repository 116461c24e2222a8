package com.lanlevel.nxsignal.event;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.config.NxClientAnalyticsConfig;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class responsible for obtaining and storing platform SDK generated values.
 */
public class NxSDKGeneratedValues
    implements NxHttpTaskHandler, NxStorageLoadTaskHandler, NxStorageSaveTaskHandler {
  private static final String TAG = "NxSDKGeneratedValues";
  private static final String DISPATCH_QUEUE_NAME = "io.Nx.SDKGeneratedValues";
  /**
   * The same 15 seconds serves as the minimum gap between signature requests and as the retry
   * delay.
   */
  private static final int SIGNATURE_REQUEST_COOLDOWN_SECS = 15;
  private static final String NX_SDK_GENERATED_VALUES_STORAGE_FILE = "NxSDKGeneratedValuesStorageFile";
  private static final String NX_SESSION_ID_STORAGE_FILE = "NxSessionIdStorageFile";
  private static final String NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE = "NxLastEventSentTimestampStorageFile";
  private static final String JSON_KEY_LAST_EVENT_SENT_TIMESTAMP = "last_event_sent_timestamp";

  private boolean isReady = false;
  private Object lastEventSentTimestampLock = new Object();
  private double lastEventSentTimestamp = 0;
  private Object sessionIdLock = new Object();
  private double sessionId = 0;
  private static final String SIGNATURE_PATH_URL = "api/create_sig";
  private DispatchQueue internalQueue;
  private Object resumeUpdateInProgressLock = new Object();
  private boolean resumeUpdateInProgress = false;
  private static final Object resumeLock = new Object();
  /**
   * Opened when the load chain ends. getUUID waits for it, so an id asked for early is the stored
   * one and not one the stored file then replaces.
   */
  private final CountDownLatch storageLoaded = new CountDownLatch(1);

  private static NxSDKGeneratedValues sharedInstance = null;

  private Map<String, Object> currentGeneratedValues;
  private Map<String, Object> newGeneratedValues;
  private JSONObject storageJson;
  /**
   * Seconds since the epoch. The initial 0 means no request has been made yet.
   */
  private long lastSigRequestTimestamp;

  /**
   * NxSDKGeneratedValues constructor. Sets up the internal queue and starts loading the
   * storage files, beginning with the last event sent timestamp.
   */
  private NxSDKGeneratedValues() {
    currentGeneratedValues = new HashMap<>();
    newGeneratedValues = new HashMap<>();
    lastSigRequestTimestamp = 0;
    internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
    internalQueue.setPauseState(false);
    storageJson = new JSONObject();

    // Storage loads are chained: timestamp, then session ID, then generated values, then onResume.
    // Each success or failure callback starts the next load, so onResume runs only once all three
    // files have been tried.
    NxStorage.getInstance().loadFromFile(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE, this, "UTF8");
    NxLogger.verbose(TAG, "[NxSDKGeneratedValues] Loading storage file.");
  }

  public static synchronized NxSDKGeneratedValues getInstance() {
    if (null == sharedInstance) {
      sharedInstance = new NxSDKGeneratedValues();
    }

    return sharedInstance;
  }

  @Override
  public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task) {
    if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE)) {
      // This callback will be executed on a storage thread.
      try
      {
        // Any failure, whether a missing value or unparseable text, resets the value to 0 and
        // still continues the chain.
        setLastEventSentTimestamp(Double.parseDouble(task.getStringValue(task.getCompanionData().toString())));
      }
      catch (Exception e) {
        NxLogger.error(TAG, e.getMessage());
        setLastEventSentTimestamp(0);
      }
      NxStorage.getInstance().loadFromFile(NX_SESSION_ID_STORAGE_FILE, this, "UTF8");
    }
    else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE)) {
      // This callback will be executed on a storage thread.
      try
      {
        setSessionId(Double.parseDouble(task.getStringValue(task.getCompanionData().toString())));
      }
      catch (Exception e) {
        NxLogger.error(TAG, e.getMessage());
        setSessionId(0);
      }
      NxStorage.getInstance().loadFromFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this, "UTF8");
    }
    else if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE)) {
    // This callback will be executed on a storage thread.
      try {
      storageJson = new JSONObject(task.getStringValue(task.getCompanionData().toString()));
      } catch (Exception e) {
        NxLogger.error(TAG, "[handleLoadTaskCallback] Error converting storage file to JSONObject %s.", e.getMessage());

        // since the storage file is all or none, we have to throw the entire thing away for now.
        storageJson = new JSONObject();
      }

      // This is the end of the load chain. If the SDK is not set up yet, onResume only logs;
      // NxActivityManager.setupAPIKey calls it again once the configuration is ready.
      storageLoaded.countDown();
      onResume();
    }
  }

  @Override
  public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
    NxLogger.warn(TAG, "[handleFailedLoadTaskCallback] Storage file %s does not exist", task.getLocalPath());

    if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE)) {
      NxStorage.getInstance().loadFromFile(NX_SESSION_ID_STORAGE_FILE, this, "UTF8");
    }
    else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE)) {
      NxStorage.getInstance().loadFromFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this, "UTF8");
    }
    else if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE)) {
      storageJson = new JSONObject();
      // A missing generated-values file still ends the chain in onResume, with an empty
      // storageJson, so a new nexon_device_id gets generated.
      storageLoaded.countDown();
      onResume();
    }
  }

  public void onResume() {
    // Asks NxActivityManager, not NxConfigurationManager.getInstance(), so a chain ending before
    // NxSignal.start does not make the configuration manager before it has its options.
    if (NxActivityManager.getInstance().isSetup()) {
      if (!getResumeUpdateInProgress()) {
        // Synchronize on the lock, then test again.
        synchronized (resumeLock) { // Start of synchronization block.
          // Two callers can both pass the unlocked check, so it is repeated under resumeLock. The
          // flag is set before queuing, so only one update is queued at a time.
          if (!getResumeUpdateInProgress()) {
            setResumeUpdateInProgress(true);

            // Launch an async block to obtain IDs and signature.
            internalQueue.add(new Runnable() { // Start of async Runnable block.
              // Start of run.
              public void run() {
                asynchronousOnResume();
              } // End of run.
            });
          } // End of test to set resume update in progress true.
          else {
            NxLogger.verbose(TAG, "[onResume] Resume update already in progress.");
          }
        }
        // End of synchronization block.
      } // End of test to see if resume update already in progress.
      else {
        NxLogger.verbose(TAG, "[onResume] Resume update already in progress.");
      }
    } // End of test to see if NxConfigurationManager ready yet.
    else {
      NxLogger.verbose(TAG, "[onResume] NxConfigurationManager not ready yet. Cannot perform resume for NxSDKGeneratedValues.");
    }
  }


  private void asynchronousOnResume() {
    NxLogger.info(TAG, "[asynchronousOnResume] NxSDKGeneratedValues update started.");

    // A fresh map is built for each update, so currentGeneratedValues is untouched until the swap
    // in asynchronousFinishOnResume.
    newGeneratedValues = new HashMap<>();

    // obtain nexon device id, which is always generated to guarantee a device id is always available
    newGeneratedValues.put("nexon_device_id", getUUID());

    // obtain platform device id, which is the advertisement ID in this case
    newGeneratedValues.put("platform_device_id", getAAID());

    // define platform device id type, in this case its always AAID
    newGeneratedValues.put("platform_device_id_type", "aaid");

    // check whether an advertising ID was obtained
    String platformDeviceId = (String) newGeneratedValues.get("platform_device_id");

     /*
      ***** If aaid returned null, we use the value that was previously obtained OR
      ***** we use the nexon_device_id as the PDI
      */
    if (null == platformDeviceId || platformDeviceId.isEmpty()) { // Start if AAID null.
      // getAAID already substitutes the UUID on its own failures. This branch runs only when the
      // advertising ID came back null or empty, or when getUUID returned null.
      platformDeviceId = (String) currentGeneratedValues.get("platform_device_id");
      newGeneratedValues.put("platform_device_id", platformDeviceId);
    } // End if current ID null.

    // in the event that the  AAID is still null, use the nexon_device_id as the "platform_device_id"
    if (null == platformDeviceId || platformDeviceId.isEmpty()) { // Start if AAID still null.
      NxLogger.warn(TAG, "[asynchronousOnResume] Unable to retrieve aaid, using Nexon device ID as platform device ID.");
      // The type switches to "custom" only here. When getAAID falls back to the UUID internally,
      // the type stays "aaid".
      newGeneratedValues.put("platform_device_id", newGeneratedValues.get("nexon_device_id"));
      newGeneratedValues.put("platform_device_id_type", "custom");
    }

    // Every path out of sendSignatureRequest has to end in asynchronousFinishOnResume, either
    // directly or through an HTTP callback. That call is the only place the in-progress flag is
    // cleared, so a path that skips it blocks every later onResume.
    sendSignatureRequest();
  }

  /**
   * Return Android Advertisement ID synchronously.
   *
   * @return Android Advertisement ID, a UUID.
   */
  public synchronized String getAAID() {
    // make sure there is always a value as fall back in case anything fails. This is important to ensure
    // all players are uniquely identifed
    String aaid = getUUID();

    // Obtain the Google Play Services availability checker; the library may be missing.
    GoogleApiAvailability googleApi;
    // An absent Play Services library surfaces as NoClassDefFoundError, an Error rather than an
    // Exception, so it needs its own catch. It returns the UUID fallback.
    try {
      googleApi = GoogleApiAvailability.getInstance();
    } catch (NoClassDefFoundError e) {
      NxLogger.error(TAG, "[getAAID] Android project is missing the Google Play Services folder." +
              " Unable to check for Google Play Services availability. %s", e.toString());
      return aaid;
    }

    // Proceed if Google Play Services is available.
    int gpsAvailable = googleApi.isGooglePlayServicesAvailable(NxAndroidHelper.getInstance().getMainActivity());
    switch (gpsAvailable) {
      case ConnectionResult.SUCCESS: // Success.
        // Google Play Services library is available; proceed.

        try {
          AdvertisingIdClient.Info idInfo;
          // This call blocks and must not run on the main thread. asynchronousOnResume calls it
          // from the internal serial queue.
          idInfo = AdvertisingIdClient.getAdvertisingIdInfo(NxAndroidHelper.getInstance().getMainActivity().getApplicationContext());
          aaid = idInfo.getId();
        } catch (IOException ex) {
          NxLogger.error(TAG, "[getAAID] Error obtaining AAID: %s.", ex.getMessage());
        } catch (GooglePlayServicesNotAvailableException ex) {
          NxLogger.error(TAG, "[getAAID] Error, Google Play Services not available: %s.", ex.getMessage());
        } catch (GooglePlayServicesRepairableException ex) {
          NxLogger.error(TAG, "[getAAID] Error, Google Play Services Repairable exception: %s.", ex.getMessage());
        } catch (Exception ex) {
          NxLogger.error(TAG, "[getAAID] Error, Unexpected error exception: %s.", ex.getMessage());
        }

        break;
      // On this status and the default one, the method returns the UUID fallback set at the top.
      case ConnectionResult.SERVICE_MISSING: // Google Play Services missing.
        NxLogger.warn(TAG, "[getAAID] Obtained status code %d for Google Play Services Available", gpsAvailable);
        NxLogger.warn(TAG, "[getAAID] Google Play Services appears to be missing. Ensure in your project that you copied the google-play-services-lib folder into the correct place.");
        break;
      default: // Google Play Services exists but another status code.
        NxLogger.warn(TAG, "[getAAID] Obtained status code %d for Google Play Services Available", gpsAvailable);
        break;
    }

    return aaid;
  }

  /**
   * Method which first checks for the UUID in the Storage file and if not found generates a new
   * UUID and is then recorded in the storage.
   * Note that the generated UUID will not be persisted in the storage until the storage manager
   * calls the handleSuccessfulSaveTaskCallback method with a NxStorageSaveTask parameter.
   *
   * @return The UUID string
   */
  public synchronized String getUUID() {
    String uuid = null;

    try {
      storageLoaded.await();
      // isNull is true for an absent key as well as a JSON null. Once generated, the ID is cached
      // in storageJson, so later calls, including getAAID's fallback, return the same value. It
      // reaches disk only when the generated-values file is next saved. It returns null if a
      // JSONException occurs.
      if (storageJson.isNull("nexon_device_id") || storageJson.getString("nexon_device_id").isEmpty()) {
        uuid = NxUtils.generateUUID();
        storageJson.put("nexon_device_id", uuid);
      } else {
        uuid = storageJson.getString("nexon_device_id");
      }
    } catch (JSONException ex) {
      NxLogger.error(TAG, "[getUUID] Error extracting the UUID from JSON object %s.", ex.getMessage());
    } catch (InterruptedException ex) {
      NxLogger.error(TAG, "[getUUID] Interrupted while the storage file loads.");
    }

    return uuid;
  }

  /**
   * Return session id.
   *
   * @return Session id.
   */
  public double getSessionId() {
    double sessionIdCopy = 0;

    // Reads and writes of a double are not guaranteed atomic without synchronization. The lock
    // prevents a torn value.
    synchronized (sessionIdLock) {
      sessionIdCopy = sessionId;
    }

    return sessionIdCopy;
  }

  /**
   * Set session id
   *
   * @param newSessionId New session id.
   */
  private void setSessionId(double newSessionId) {
    synchronized (sessionIdLock) {
      sessionId = newSessionId;
    }
  }

  /**
   * Store new session ID. Publicly exposed method to clients.
   * Called to store a session ID.
   *
   * @param newSessionId New session ID.
   */
  public void storeSessionId(double newSessionId) {
    setSessionId(newSessionId);
    // The in-memory value is set first because the save callback reads getSessionId when it
    // writes.
    NxStorage.getInstance().saveToFile(NX_SESSION_ID_STORAGE_FILE, this);
  }

  /**
   * Return last event sent timestamp.
   *
   * @return Last event sent timestamp.
   */
  public double getLastEventSentTimestamp() {
    double lastEventSentTimestampCopy = 0;

    synchronized (lastEventSentTimestampLock) {
      lastEventSentTimestampCopy = lastEventSentTimestamp;
    }

    return lastEventSentTimestampCopy;
  }

  /**
   * Set last event sent timestamp.
   *
   * @param newLastEventSentTimestamp New last event sent timestamp.
   */
  private void setLastEventSentTimestamp(double newLastEventSentTimestamp) {
    synchronized (lastEventSentTimestampLock) {
      lastEventSentTimestamp = newLastEventSentTimestamp;
    }
  }

  /**
   * Store new last sent event timestamp. Publicly exposed method to clients.
   * Called to store last sent event timestamp.
   *
   * @param newLastEventSentTimestamp New last event sent timestamp.
   */
  public void storeLastEventSentTimestamp(double newLastEventSentTimestamp) {
    setLastEventSentTimestamp(newLastEventSentTimestamp);
    // The in-memory value is set first because the save callback reads getLastEventSentTimestamp
    // when it writes.
    NxStorage.getInstance().saveToFile(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE, this);
  }

  public void storeDeveloperPlayerId(String developerPlayerId) {
    // A null ID is ignored, leaving any stored value intact.
    if(developerPlayerId != null) {
      try {
        storageJson.put("developer_player_id", developerPlayerId);
        saveToStorage();
        currentGeneratedValues.put("developer_player_id", developerPlayerId);
      } catch (JSONException ex) {
        NxLogger.error(TAG, "[storeDeveloperPlayerId] Failed to store developer player ID");
      }
    }
  }

  public void storeNPSN(String npsn) {
    if(npsn != null) {
      try {
        storageJson.put("npsn", npsn);
        saveToStorage();
        currentGeneratedValues.put("npsn", npsn);
      } catch (JSONException ex) {
        NxLogger.error(TAG, "[storeNPSN] Failed to store NPSN");
      }
    }
  }

  /**
   * Sends request to backed service to get signature.
   */
  private void sendSignatureRequest() {
    // The signature is reset on every attempt, including Timer retries. If a response yields no
    // signature, asynchronousFinishOnResume sees null and leaves the current values in place.
    newGeneratedValues.put("signature", null);

    if (newGeneratedValues.get("nexon_device_id") == null) {
      NxLogger.error(TAG, "[sendSignatureRequest] nexon device ID does not exist, cannot request signature.");
      // Not much can be done without a valid nexon device ID, so proceed.
      asynchronousFinishOnResume();
    } // End if nexon device ID exists.
    else {
      // If the nexon device ID is unchanged, no request is sent and the signature stays null. The
      // previously committed values, including their signature, remain current.
      if (isNewSignatureRequired()) {
        String serverUrl = getServerUrl();
        String url = null == serverUrl ? null : serverUrl + SIGNATURE_PATH_URL;

        NxLogger.verbose(TAG, "[sendSignatureRequest] Signature URL %s", url);

        // Check if the signature path URL is null or empty, meaning that the service is not
        // ready, or maybe not designed for this environment.
        if (null != url && !url.isEmpty()) { // Start if URL is not null or empty.
          NxHttpService httpService = NxHttpService.getInstance();
          Map<String, String> requestData = new HashMap<String, String>();
          requestData.put("api_key", NxAndroidHelper.getInstance().getApiKey());
          requestData.put("nexon_device_id", (String) newGeneratedValues.get("nexon_device_id"));

          JSONObject postData = new JSONObject(requestData);

          NxLogger.verbose(TAG, "[sendSignatureRequest] Sending signature request.");

          httpService.sendPostJson(url, postData.toString(), this, null);
          // The timestamp is in whole seconds and is stamped after the post is handed off. The
          // cooldown counts from this point.
          lastSigRequestTimestamp = System.currentTimeMillis() / 1000L;
        } // End if URL is not null or empty.
        else {
          NxLogger.error(TAG, "[sendSignatureRequest] Unable to make signature request, no server URL found for environment %s.", NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
          asynchronousFinishOnResume();
        }
      } // End if signature request not needed.
      else {
        NxLogger.verbose(TAG, "[sendSignatureRequest] New signature not needed for now.");
        asynchronousFinishOnResume();
      }
    } // End if nexon device ID does not exist.
  }

  /**
   * Method which determines if a new request to the backend to sign the nexon device id is required
   * @return  boolean which is true if nexon device id changed, or if this is the first time requesting the signature,
   *          and the request cooldown has passed
   */
  private boolean isNewSignatureRequired() {
    boolean sigRequestRequired = false;

    // Determine if nexon device id changed, or if signature was never obtained before.
    if (didNexonDeviceIdChange()) {
      // Even with nexon device id changing, there is a cooldown to wait before allowing another
      // signature request.
      long now = System.currentTimeMillis() / 1000L;
      // lastSigRequestTimestamp starts at 0, so the first request always passes the cooldown. For
      // example, a last request at 1000 s and now 1010 s gives a delta of 10, which logs 5 seconds
      // remaining.
      long deltaSeconds = now - lastSigRequestTimestamp;

      if (deltaSeconds >= SIGNATURE_REQUEST_COOLDOWN_SECS) {
        sigRequestRequired = true;
      }
      else {
        NxLogger.verbose(TAG, "[isNewSignatureRequired] Signature request cooldown still ongoing, %d seconds left remaining", SIGNATURE_REQUEST_COOLDOWN_SECS - deltaSeconds);
      }
    }
    else {
      NxLogger.verbose(TAG, "[isNewSignatureRequired] Nexon Device ID did not change.");
    }
    return sigRequestRequired;
  }

  /**
   * Method which determines whether the nexon device id differs from the current one
   * @return boolean which is true if nexon device id changed
   */
  private boolean didNexonDeviceIdChange() {
    String currentNexonDeviceId = (String) currentGeneratedValues.get("nexon_device_id");
    String latestNexonDeviceId = (String) newGeneratedValues.get("nexon_device_id");

    NxLogger.verbose(TAG, "[didNexonDeviceIdChange] Current nexon device id: %s", currentNexonDeviceId);
    NxLogger.verbose(TAG, "[didNexonDeviceIdChange] Latest nexon device id: %s", latestNexonDeviceId);

    // A null current ID means nothing has been committed yet, which counts as changed. The
    // comparison ignores case.
    return null == currentNexonDeviceId || !currentNexonDeviceId.equalsIgnoreCase(latestNexonDeviceId);
  }

  private String getServerUrl() {
    Map<String, String> environmentDependentApiServerUrl = (Map<String, String>) NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig().getConfigValue("api_server_url");
    // This yields null when the environment has no entry. sendSignatureRequest treats a null URL
    // as "no server".
    return environmentDependentApiServerUrl.get(NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
  }

  @Override
  public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
    // Responses are matched by recomputing the signature URL at callback time. Tasks with any
    // other URL are not handled here.
    if (task.getTaskUrl().equalsIgnoreCase(getServerUrl() + SIGNATURE_PATH_URL)) { // Start if signature request response.
      boolean retryRequired = false;
      if (task.isValid()) { // Start if response valid.
        if (task.getStatusCode() == HttpURLConnection.HTTP_OK) { // Start if status 200.

        String body = task.getStringBody();

        // Convert data to JSON.
        JSONObject jsonObject = null;
        try {
          jsonObject = new JSONObject(body);
          // getString throws when "sig" is missing. The signature then stays null, no retry is
          // scheduled, and the update finishes not ready.
          String sig = jsonObject.getString("sig");

          if (null != sig && !sig.isEmpty()) { // Start if signature not empty.
            newGeneratedValues.put("signature", sig);

            NxLogger.verbose(TAG, "[handleHttpTaskCallback] Signature obtained.");
          } // End if signature not empty.
          else {
            NxLogger.error(TAG, "[handleHttpTaskCallback] Signature was null or empty.");
          }
        } catch (JSONException ex) {
          NxLogger.error(TAG, "[handleHttpTaskCallback] Error extracting signature from JSON object %s.", ex.getMessage());

        }
      } // End if status 200.
      else {
        // Log a warning that a non 200 status code was received.
        NxLogger.error(TAG, "[handleHttpTaskCallback] Got Non 200 status code %d for signature request.", task.getStatusCode());
        NxLogger.error(TAG, "[handleHttpTaskCallback] Body response:\n" + task.getStringBody());

        // On a 503 status code, resend the request after the cooldown.
        if(task.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
          retryRequired = true;
        }
      }
    } // End if response valid.
    else {
      retryRequired = true;
    }

    if(retryRequired) {
      // The in-progress flag stays set during the retry. Each retry creates its own Timer, and
      // sendSignatureRequest then runs on that Timer's thread rather than on internalQueue. The
      // Timer is cancelled in its one run, so its thread ends after it.
      final Timer retryTimer = new Timer();
      retryTimer.schedule(new TimerTask() { // Start of run.
        public void run() {
          retryTimer.cancel();
          sendSignatureRequest();
        }
      }, SIGNATURE_REQUEST_COOLDOWN_SECS * 1000);
    }
    else {
    asynchronousFinishOnResume();}  } // End if signature request response.
  }

  @Override
  public void handleFailedHttpTaskCallback(NxHttpTask task) {
    // Transport failures finish the update without a retry.
    NxLogger.error(TAG, "HTTP signature request failed. Status code: %d", task.getStatusCode());

    asynchronousFinishOnResume();
  }

  private void asynchronousFinishOnResume() {
    String nexonDeviceId = (String) newGeneratedValues.get("nexon_device_id");
    String platformDeviceId = (String) newGeneratedValues.get("platform_device_id");
    String signature = (String) newGeneratedValues.get("signature");

    // storeDeveloperPlayerId and storeNPSN write into currentGeneratedValues, which is about to be
    // replaced. Copying these keys from storageJson carries them over into the new map.
    if(storageJson.has("developer_player_id")) {
      try {
        newGeneratedValues.put("developer_player_id", storageJson.getString("developer_player_id"));
      } catch (JSONException ex) {
        NxLogger.warn(TAG, "[asynchronousFinishOnResume] No developer player id");
      }
    }

    if(storageJson.has("npsn")) {
      try {
        newGeneratedValues.put("npsn", storageJson.getString("npsn"));
      } catch (JSONException ex) {
        NxLogger.warn(TAG, "[asynchronousFinishOnResume] No NPSN");
      }
    }

    // New values are committed only when both the platform ID and the signature are present.
    // Otherwise currentGeneratedValues and isReady keep their previous state, and once isReady is
    // true nothing shown sets it back to false.
    if (platformDeviceId != null && signature != null) {
      try {
        storageJson.put("nexon_device_id", nexonDeviceId);
        storageJson.put("platform_device_id", platformDeviceId);
        storageJson.put("signature", signature);

        saveToStorage();
      } catch (JSONException ex) {
        NxLogger.error(TAG, "[asynchronousFinishOnResume] Error putting new values into the storageJson object.");
      }


      // Static values go into the new map before the swap. Callers of getGeneratedValues, which
      // returns the live map, therefore never see a map without them.
      generateStaticValues();
      currentGeneratedValues = newGeneratedValues;
      isReady = true;
      NxActivityManager.getInstance().notifySignatureReady();
    }

    if (!isReady) {
      if (platformDeviceId == null) {
        NxLogger.warn(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues not ready because AAID not obtained.");
      }
      if (signature == null) {
        NxLogger.warn(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues not ready because signature not obtained.");
      }
    }

    if (nexonDeviceId != null) {
      NxLogger.info(TAG, "[asynchronousFinishOnResume] Nexon Device ID: %s", nexonDeviceId);
    }

    // This clears the flag set in onResume. Until it runs, including while a 503 or
    // invalid-response retry is waiting on its Timer, every onResume call is rejected.
    setResumeUpdateInProgress(false);
    NxLogger.info(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues update finished.");
  }

  @Override
  public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task) {
    // The contents are taken when the storage thread writes, not when saveToFile was called. Rapid
    // saves therefore all write the latest state.
    if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE)) {
      // The storage thread needs a string to write to the file storage.
      task.saveString(storageJson.toString());
    } else if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE)) {
      // Double string form may use exponent notation: 1.7E9 is written as "1.7E9", which
      // Double.parseDouble reads back on load.
      task.saveString("" + getLastEventSentTimestamp());
    } else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE)) {
      task.saveString("" + getSessionId());
    }
  }

  @Override
  public void handleFailedSaveTaskCallback(NxStorageSaveTask task) {
    NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failure in getting a handle to write to storage file %s", NX_SDK_GENERATED_VALUES_STORAGE_FILE);
    NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failed to save to file %s", task.getLocalPath());
  }

  /**
   * Generates static values such as partner_id, app_type, app_locale, env, app_version, device_type,
   * device_make, device_model, device_name, os_platform, os_name, sdk_version and sdk_version_config
   */
  private void generateStaticValues() {
    NxClientAnalyticsConfig clientConfig = NxConfigurationManager.getInstance().getAnalyticsConfiguration().getAnalyticsConfig();
    newGeneratedValues.put("partner_id", clientConfig.getConfigValue("partner_id"));

    if (NxUtils.isUnity()) {
      newGeneratedValues.put("app_type", "unity");
    } else {
      newGeneratedValues.put("app_type", "android_native");
    }

    newGeneratedValues.put("app_locale", Locale.getDefault().toString());
    newGeneratedValues.put("env", NxAndroidHelper.getInstance().getOptions().getEnvironment());

    // The type defaults to tablet unless NxUtils.isPhone says otherwise.
    String deviceType = "tablet";
    if (NxUtils.isPhone()) {
      deviceType = "phone";
    }

    String applicationVersion; // string that defaults to "0.0.0" in case of failure.

    // Obtain Application Version
    PackageManager packageManager;
    packageManager = NxAndroidHelper.getInstance().getMainActivity().getPackageManager();
    String packageName = NxAndroidHelper.getInstance().getMainActivity().getPackageName();
    PackageInfo packageInfo;

    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
      applicationVersion = packageInfo.versionName;
      NxLogger.verbose(TAG, "[generateStaticValues] version:" + applicationVersion);

      newGeneratedValues.put("app_version", applicationVersion);

    } catch (PackageManager.NameNotFoundException ex) {
      applicationVersion = "0.0.0";
      NxLogger.error(TAG, "[generateStaticValues] Unable to obtain app version. Using 0.0.0. %s", ex.getMessage());

      newGeneratedValues.put("app_version", applicationVersion);
    }

    newGeneratedValues.put("device_type", deviceType);
    newGeneratedValues.put("device_make", NxAndroidHelper.getInstance().getDeviceMake());
    newGeneratedValues.put("device_model", NxAndroidHelper.getInstance().getDeviceModel());
    newGeneratedValues.put("device_name", NxAndroidHelper.getInstance().getDeviceName());
    newGeneratedValues.put("os_platform", NxAndroidHelper.getInstance().getOSPlatform());
    newGeneratedValues.put("os_name", NxAndroidHelper.getInstance().getOSName());
    newGeneratedValues.put("sdk_version", NxActivityManager.getInstance().getSDKVersion());
    newGeneratedValues.put("sdk_version_config", clientConfig.getConfigValue("sdk_version_config"));

    NxLogger.info(TAG, "[generateStaticValues] SDK Version:%s", NxActivityManager.getInstance().getSDKVersion());
  }

  private boolean getResumeUpdateInProgress() {
    synchronized (resumeUpdateInProgressLock) {
      return resumeUpdateInProgress;
    }
  }

  private void setResumeUpdateInProgress(boolean resumeInProgress) {
    synchronized (resumeUpdateInProgressLock) {
      resumeUpdateInProgress = resumeInProgress;
    }
  }

  public boolean isReady() {
    return isReady;
  }

  public Map<String, Object> getGeneratedValues() {
    return currentGeneratedValues;
  }

  private void saveToStorage() {
    NxStorage.getInstance().saveToFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this);
  }
}
