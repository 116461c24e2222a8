/*
 * Runs file save and load tasks for storage keys on one SERIAL DispatchQueue, unpaused at
 * construction, so queued tasks run one at a time in the order they were added. Each task gets the
 * storage path built from the app's files directory, which setupStorage resolves lazily and
 * retries before each request until it succeeds. Callers get the task back as an NxTaskStatus to
 * poll progress, while results arrive through the handler.
 */
package com.lanlevel.nxsignal.storage;

import android.content.Context;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.queue.NxTaskStatus;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

public class NxStorage {

  private static final String TAG = "NxStorage";
  private static NxStorage sharedInstance = null;
  public static final String STORAGE_FILE_PATH = "NxStorage";
  private String pathOfStorageFile;
  private DispatchQueue internalQueue;
  private boolean storageSetup = false;

  private static final String DISPATCH_QUEUE_NAME = "io.Nexon.Storage.Queue";

  private NxStorage() {
    this.internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
    this.internalQueue.setPauseState(false); // unpause right away
    setupStorage();
  }

  public static synchronized NxStorage getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new NxStorage();
    }
    return sharedInstance;
  }

  /**
   * If getting the application context throws or gives null, the path stays null and false is
   * returned; exceptions are logged, not thrown.
   */
  private synchronized boolean setupStorage() {
    if (!storageSetup) {
      try {
        Context c = NxAndroidHelper.getInstance().getMainActivity().getApplicationContext();
        if (c != null) {
          // For a files directory F the storage path becomes F/NxStorage.
          pathOfStorageFile = NxStorage.appendPathComponent(c.getFilesDir().getPath(), STORAGE_FILE_PATH);
          storageSetup = true;
        }
      } catch (Exception e) {
        NxLogger.error(TAG, "[setupStorage] Failed to setup storage: %s", e.getMessage());
        storageSetup = false;
      }
    }
    return storageSetup;
  }

  public static String appendPathComponent(String path, String component) {
    return path + "/" + component;
  }

  // Queue up a save task
  public NxTaskStatus saveToFile(String key, NxStorageSaveTaskHandler handler) {
    setupStorage();
    NxStorageSaveTask task = new NxStorageSaveTask(pathOfStorageFile, key, handler);
    internalQueue.add(task);
    return task;
  }

  // Queue up a load task
  public NxTaskStatus loadFromFile(String key, NxStorageLoadTaskHandler handler, Object companionObject) {
    setupStorage();
    NxStorageLoadTask task = new NxStorageLoadTask(pathOfStorageFile, key, handler, companionObject);
    internalQueue.add(task);
    return task;
  }

  /**
   * This save task is not queued; it goes only to the streamer through setStorageTask.
   */
  public void streamFile(NxHttpService.FileStreamer fs) {
    setupStorage();
    NxStorageSaveTask sst = new NxStorageSaveTask(pathOfStorageFile, fs.getSavePath(), fs);
    fs.setStorageTask(sst);
  }

}
