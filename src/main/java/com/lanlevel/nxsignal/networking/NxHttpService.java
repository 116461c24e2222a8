/*
 * Singleton that turns HTTP requests into NxHttpTask objects and runs them on one dispatch queue,
 * created with the SERIAL drain strategy and unpaused at construction. sendPostJson and sendGet
 * queue a task whose handler receives the result. streamToFile wraps the caller's storage handler
 * in a FileStreamer, which sits between the HTTP task and NxStorage. The streamer saves a 200
 * response body to a file and then loads that file for the caller, and passes a 204 to
 * NxConfigurationManager. On any other outcome it loads the existing file without companion data.
 */
package com.lanlevel.nxsignal.networking;

import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageTask;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class NxHttpService {
    private static final String TAG = "NxHttpService";

    private static final String DISPATCH_QUEUE_NAME = "io.Nexon.HttpService.Queue";
    private static final String STORAGE_FILE_NAME = "NxStorage";

    private static NxHttpService sharedInstance = null;

    private DispatchQueue internalQueue;

    /**
     * Synchronized so concurrent first calls create only one instance and one queue.
     */
    public static synchronized NxHttpService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxHttpService();
        }

        return sharedInstance;
    }

    private NxHttpService() {
        this.internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
        this.internalQueue.setPauseState(false);
    }

    public NxHttpTask sendPostJson(String url, String payload, NxHttpTaskHandler handler, Object companionData) {
        NxHttpTask task = null;

        // Without a handler nothing is queued and null is returned, so callers must check the
        // result.
        if (handler != null) {
            task = new NxHttpTask(NxHttpTask.RequestType.POST, url, null, payload, handler, companionData);
            this.internalQueue.add(task);
        }

        return task;
    }

    public NxHttpTask sendGet(String url, Map<String, String> urlParams, NxHttpTaskHandler handler, Object companionData) {
        NxHttpTask task = null;

        if (handler != null) {
            task = new NxHttpTask(NxHttpTask.RequestType.GET, url, urlParams, null, handler, companionData);
            this.internalQueue.add(task);
        }

        return task;
    }

    public NxHttpTask streamToFile(String url, Map<String, String> urlParams, NxStorageLoadTaskHandler handler, String filePath, Object companionData) {
        NxHttpTask task = null;

        if (handler != null) {
            FileStreamer streamTask = new FileStreamer(filePath, handler);
            task = new NxHttpTask(NxHttpTask.RequestType.GET, url, urlParams, null, streamTask, companionData);

            // The streamer is handed to storage before the HTTP task is queued. Its fileSaver must
            // be set through setStorageTask before the HTTP callback runs, since both the success
            // and failure paths use it.
            NxStorage.getInstance().streamFile(streamTask);

            this.internalQueue.add(task);
        }

        return task;
    }

    public class FileStreamer implements NxHttpTaskHandler, NxStorageSaveTaskHandler {
        private NxStorageLoadTaskHandler originalRequestor;
        private String savePath;
        private NxStorageTask fileSaver;
        private NxHttpTask httpTask;

        private FileStreamer(String savePath, NxStorageLoadTaskHandler originalRequestor) {
            this.originalRequestor = originalRequestor;
            this.savePath = savePath;
        }

        public String getSavePath() {
            return this.savePath;
        }

        public void setStorageTask(NxStorageTask task) {
            this.fileSaver = task;
        }

        /**
         * The task passed in is kept because the later save callback reads its stream and
         * companion data. Only status 200 starts the save. A 204 goes to NxConfigurationManager
         * instead, and any other status falls back to loading the stored file.
         */
        public void handleSuccessfulHttpTaskCallback(NxHttpTask httpTask) {
            this.httpTask = httpTask;
            NxLogger.verbose(TAG, "[handleSuccessfulHttpTaskCallback] Http success with status code: %d", this.httpTask.getStatusCode());
            if(this.httpTask.getStatusCode() == HttpURLConnection.HTTP_OK) {
                this.fileSaver.run();
            } else if(this.httpTask.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                NxLogger.verbose(TAG, "[handleSuccessfulHttpTaskCallback] Http success but with status code: %d, no content changed.", this.httpTask.getStatusCode());
                NxConfigurationManager.getInstance().handleSuccessfulHttpTaskCallback(httpTask);
            } else {
                // The cast requires fileSaver to be an NxStorageSaveTask.
                this.handleFailedSaveTaskCallback((NxStorageSaveTask)this.fileSaver);
            }
        }

        public void handleFailedHttpTaskCallback(NxHttpTask httpTask) {
            this.httpTask = httpTask;
            NxLogger.verbose(TAG, "[handleFailedHttpTaskCallback] Http response with status code: %d", this.httpTask.getStatusCode());
            this.handleFailedSaveTaskCallback((NxStorageSaveTask)this.fileSaver);
        }

        /**
         * Copies the HTTP body into the storage stream in 32768-byte chunks, and a null input
         * skips the copy. An IOException is logged and the file is still loaded, passing the HTTP
         * task's companion data on to the original requestor.
         */
        public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task) {
            InputStream input = this.httpTask.getStream();
            OutputStream output = task.getRawStream();

            BufferedOutputStream out = new BufferedOutputStream(output);
            byte data[] = new byte[32768];
            int count;

            try {
                while(input != null && (count = input.read(data)) != -1) {
                    out.write(data, 0, count);
                }

                out.flush();
            } catch (IOException e) {
                NxLogger.error(TAG, e.getMessage());
            }

            NxStorage.getInstance().loadFromFile(this.savePath, this.originalRequestor, this.httpTask.getCompanionData());
        }

        public void handleFailedSaveTaskCallback(NxStorageSaveTask task) {
            // Companion data is passed as null here, unlike on the success path.
            NxStorage.getInstance().loadFromFile(this.savePath, this.originalRequestor, null);
        }
    }
}
