package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.queue.NxTaskStatus;

import java.io.File;

/**
 * One file operation on the storage queue. The key is the file's name inside the storage folder.
 */
public abstract class NxStorageTask implements NxTaskStatus, Runnable {

  public enum StorageTaskType {
    SAVE,
    LOAD
  }

  private final StorageTaskType taskType;
  private final String storagePath;
  private final String key;

  protected NxStorageTask(StorageTaskType taskType, String storagePath, String key) {
    this.taskType = taskType;
    this.storagePath = storagePath;
    this.key = key;
  }

  /**
   * A save creates the storage folder first, so the file can be opened for writing.
   */
  public String getPath() {
    if (taskType == StorageTaskType.SAVE && storagePath != null) {
      new File(storagePath).mkdirs();
    }
    return NxStorage.appendPathComponent(storagePath, key);
  }

  public String getLocalPath() {
    return key;
  }

  public abstract float getPercentStatus();

  public abstract void run();
}
