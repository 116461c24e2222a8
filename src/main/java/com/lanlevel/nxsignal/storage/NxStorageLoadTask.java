/*
 * Loads one stored value by opening its file and passing the task itself to the handler's success
 * callback while the stream is open. The handler reads through getStringValue or getInputStream
 * during that callback; after it returns, run closes the stream, which also clears valid. Failure
 * to open the file, or an exception thrown by the success callback, goes to the failure callback
 * instead, whose own exceptions are only logged. getPercentStatus reports read progress from the
 * file channel's position.
 */
package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

public class NxStorageLoadTask extends NxStorageTask {
  
  private static final String TAG = "NxStorageLoadTask";
  private File fileHandle;
  private FileInputStream rawStream;
  private FileChannel fileInfo;
  private NxStorageLoadTaskHandler handler;
  private boolean valid = false;
  private String value = null;
  private float percentRead = 0f;
  private long lastUpdate = 0L;
  private Object companionData;

  NxStorageLoadTask(String storagePath, String key, NxStorageLoadTaskHandler handler, Object companionData) {
    super(NxStorageTask.StorageTaskType.LOAD, storagePath, key);
    this.companionData = companionData;
    this.handler = handler;

  }

  // Opens the file and hands it to the handler; the stream is closed afterwards
  @Override
  public void run() {
    // The synchronized helper makes two threads calling run on the same task object execute one
    // after the other.
    forceOneRunOnObjectAtATime();
  }

  private synchronized void forceOneRunOnObjectAtATime() {
    // With a null handler the run does nothing: no file is opened and no callback fires.
    if (handler != null) {
      try {
        NxLogger.verbose(TAG, "----------------------------------------" + getPath());
        fileHandle = new File(this.getPath());
        rawStream = new FileInputStream(fileHandle);
        fileInfo = rawStream.getChannel();
        valid = true;
        // The handler must finish with the stream inside this call, because the finally block
        // below closes it as soon as the callback returns.
        handler.handleSuccessfulLoadTaskCallback(this);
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
            // Cleared after a normal close, so isValid reads true only while the stream was
            // usable.
            valid = false;
          } catch (IOException e) {
            NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] " + e.getMessage());
          }
        }
      }
    }
  }

  private void notifyFailed() {
    try {
      handler.handleFailedLoadTaskCallback(this);
    } catch (Exception e) {
      NxLogger.error(TAG, "[notifyFailed] " + NxUtils.getStackTraceAsString(e));
    }
  }

  @Override
  public float getPercentStatus() {
    // Recomputed at most once per second once run has opened the file; calls in between, or before,
    // return the cached value, at first 0. The result is a fraction, not a percent: position 250 of
    // 1000 gives 0.25, and an empty file gives 0/0, which is NaN.
    if (fileInfo != null && (System.currentTimeMillis() - this.lastUpdate) > 1000L) {
      try {
        this.percentRead = (float) fileInfo.position() / fileInfo.size();
      } catch (IOException e) {
        NxLogger.error(TAG, "[getPercentStatus] " + NxUtils.getStackTraceAsString(e));
      }
      this.lastUpdate = System.currentTimeMillis();
    }
    return this.percentRead;
  }

  /**
   * The file is read only on the first call and cached, so later encodings are ignored; a failed
   * read returns null and is tried again on the next call. It works only inside the success
   * callback, while the stream is open.
   */
  public String getStringValue(String encoding) {
    if (this.value == null) {
      this.value = getStringFromFile(encoding);
    }
    return this.value;
  }

  public InputStream getInputStream() {
    return rawStream;
  }

  /**
   * The text comes back as stored, line terminators included. A null encoding uses the platform
   * default charset.
   */
  private String getStringFromFile(String encoding) {
    String result = null;
    try {
      InputStreamReader streamReader;
      if (encoding == null) {
        streamReader = new InputStreamReader(rawStream);
      } else {
        streamReader = new InputStreamReader(rawStream, encoding);
      }

      BufferedReader reader = new BufferedReader(streamReader);
      StringBuilder sb = new StringBuilder();
      int c;
      // Reading char by char to the end of the stream keeps the whole file in memory; the reader
      // is left open because run closes the underlying stream.
      while ((c = reader.read()) != -1) {
        sb.append((char) c);
      }
      return sb.toString();
    } catch (UnsupportedEncodingException uee) {
      NxLogger.error(TAG, "[getStringFromFile] " + uee.getMessage());
    } catch(FileNotFoundException e) {
      NxLogger.error(TAG, "[getStringFromFile] " + e.getMessage());
    } catch (IOException e) {
      NxLogger.error(TAG, "[getStringFromFile] " + e.getMessage());
    }
    return result;
  }
  
  public boolean isValid() { return this.valid; }
  
  public Object getCompanionData() { return this.companionData; }

}
