package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

/**
 * Opens the target file for writing and hands the stream to the handler. The stream is closed
 * after the callback.
 */
public class NxStorageSaveTask extends NxStorageTask {
  
  private static final String TAG = "NxStorageSaveTask";
  private File fileHandle;
  private FileOutputStream rawStream;
  private FileChannel fileInfo;
  private NxStorageSaveTaskHandler handler;
  private boolean valid = false;
  private float percentSaved = 0f;
  private long lastUpdate = 0L;
  /**
   * Starts at 1 so getPercentStatus does not divide by zero before any write. An empty array as the
   * first write sets it to 0, and 0/0 gives NaN.
   */
  private long finalSaveSize = 1L;

  NxStorageSaveTask(String storagePath, String key, NxStorageSaveTaskHandler handler) {
    super(NxStorageTask.StorageTaskType.SAVE, storagePath, key);
    this.handler = handler;
  }

  @Override
  public void run() {
    forceOneRunOnObjectAtATime();
  }

  private synchronized void forceOneRunOnObjectAtATime() {
    if (handler != null) {
      try {
        fileHandle = new File(this.getPath());
        // FileOutputStream without append truncates any existing file.
        rawStream = new FileOutputStream(fileHandle);
        fileInfo = rawStream.getChannel();
        valid = true;
        // The handler must write through saveString, saveBytes or getRawStream inside this
        // callback, while the stream is open.
        handler.handleSuccessfulSaveTaskCallback(this);
      } catch (FileNotFoundException e) {
        valid = false;
        NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] " + e.getMessage());
        notifyFailed();
      } catch (Exception e) {
        valid = false;
        NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] " + e.getMessage());
        notifyFailed();
      } finally {
        if (rawStream != null) {
          try {
            rawStream.close();
          } catch (IOException e) {
            NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] " + e.getMessage());
          }
        }
      }
    }
  }

  private void notifyFailed() {
    try {
      handler.handleFailedSaveTaskCallback(this);
    } catch (Exception e) {
      NxLogger.error(TAG, "[notifyFailed] " + e.getMessage());
    }
  }

  @Override
  public float getPercentStatus() {
    if (fileInfo != null && (System.currentTimeMillis() - this.lastUpdate) > 1000L) {
      try {
        // Throttled to once per second, and 0 until run opens the file. Example: 512 bytes
        // written of 2048 gives 0.25.
        this.percentSaved = (float) fileInfo.position() / finalSaveSize;
      } catch (IOException e) {
        NxLogger.error(TAG, "[getPercentStatus] " + e.getMessage());
      }
      this.lastUpdate = System.currentTimeMillis();
    }
    return this.percentSaved;
  }

  public void saveString(String s) {
    if (s != null) {
      try {
        // "UTF8" is Java's alias for UTF-8. A null string writes nothing.
        byte[] b = s.getBytes("UTF8");
        saveBytes(b);
      } catch (UnsupportedEncodingException uee) {
        NxLogger.error(TAG, "[saveString] " + uee.getMessage());
      }
    }
  }

  public void saveBytes(byte[] b) {
    if (b != null) {
      try {
        // The denominator is every byte written so far, this array included: writing 100 then 50
        // bytes reads as 150/150 = 1.0. rawStream is null until run opens it, so calls are only
        // meaningful from inside the success callback.
        this.finalSaveSize = fileInfo.position() + b.length;
        rawStream.write(b);
      } catch (IOException e) {
        // A failed write (a full disk) fails the task, so the handler knows the data is not saved.
        valid = false;
        NxLogger.error(TAG, "[saveBytes] " + e.getMessage());
        notifyFailed();
      }
    }
  }

  public OutputStream getRawStream() {
    return rawStream;
  }

  public boolean isValid() { return this.valid; }
  
}
