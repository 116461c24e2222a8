package com.lanlevel.nxsignal.networking;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.NxTaskStatus;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Map;

/**
 * One HTTP request with retries on EOF. Any received response, including 4xx/5xx, goes to
 * handleSuccessfulHttpTaskCallback. Only exceptions reach the failure callback.
 */
public class NxHttpTask implements NxTaskStatus, Runnable {
    private static final String TAG = "NxHttpTask";

    /**
     * Default 5, overridden by the http.maxConnections system property when set. A non-numeric
     * value throws NumberFormatException in the static initializer, so the class fails to load.
     */
    private static int MAX_CONNECTIONS = 5;
    private boolean running = false;
    private boolean valid = false;
    private String taskUrl;
    private String payload;
    private NxHttpTaskHandler handler;
    private HttpType httpRequestType;

    private int statusCode;
    private int contentSize;
    private int streamSize;
    private String message;
    private InputStream stream;
    private FileChannel fileInfo;
    private float percentDownloaded;
    private long lastUpdate;
    private Object companionData;
    private Map<String, String> urlParams;
    RequestType reqType;

    public enum HttpType {
        HTTPS("https://", 1), HTTP("http://", 2);

        private int intValue;
        private String strValue;

        public static HttpType getType(String str) {
            if (str.toLowerCase().startsWith(HTTP.strValue)) {
                return HTTP;
            }
            else if (str.toLowerCase().startsWith(HTTPS.strValue)) {
                return HTTPS;
            }

            throw new IllegalArgumentException("Url should start with https:// or http://");
        }

        HttpType(String str, int value) {
            this.intValue = value;
            this.strValue = str;
        }

        public String toString() {
            return this.strValue;
        }

        public int toInt() {
            return this.intValue;
        }
    }

    public enum RequestType {
        GET,
        POST,
        PUT,
        DELETE
    }

    static {
        if (System.getProperty("http.maxConnections") != null) {
            MAX_CONNECTIONS = Integer.parseInt(System.getProperty("http.maxConnections"));
        }
    }

    NxHttpTask(RequestType requestType, String taskUrl, Map<String, String> urlParams, String payload, NxHttpTaskHandler handler, Object companionData) {
        this.taskUrl = taskUrl;
        this.handler = handler;
        // Throws IllegalArgumentException for a non-http(s) URL and NullPointerException for a
        // null one.
        this.httpRequestType = HttpType.getType(this.taskUrl);
        this.companionData = companionData;
        this.payload = payload;
        this.reqType = requestType;
        this.urlParams = urlParams;

        this.percentDownloaded = 0.0f;
        this.lastUpdate = 0;
    }

    /**
     * Will call the task and start it.
     */
    public void run() {
        // running is set to true and never reset, so a task runs at most once. Later calls return
        // at once.
        if (this.running == false) {
            this.forceOneRunOnObjectAtATime();
        }
    }

    /**
     * Resets the tasks
     */
    private void reset() {
        // Closes the previous attempt's stream before a retry.
        this.streamSize = 1;

        if (stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                NxLogger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Will handle errors that occur during the task.
     */
    private void handleFailedCase() {
        // A status of 0 or below means no response arrived. It is reported as 503 so handlers see
        // a real code.
        if (this.statusCode <= 0) {
            this.statusCode = HttpURLConnection.HTTP_UNAVAILABLE; //503
        }

        // Exceptions from the handler are logged and stop here.
        try {
            this.handler.handleFailedHttpTaskCallback(this);
        } catch (Exception e) {
            NxLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Starts the task and sets the status
     */
    private synchronized void forceOneRunOnObjectAtATime() {
        this.running = true;
        if (this.handler != null) {
            boolean success = false;
            int retryCount = 0;
            HttpURLConnection conn = null;
            // The first attempt plus up to MAX_CONNECTIONS retries: 6 attempts with the default of
            // 5. Only EOFException leads to a retry.
            for (int attempt = 0; attempt < MAX_CONNECTIONS + 1 && success == false; attempt++) {

                try {
                    // Retries send "Connection: close" so the server does not keep that connection
                    // alive for reuse.
                    conn = this.createConnection(retryCount > 0 && retryCount <= MAX_CONNECTIONS);
                    if (conn != null) {
                        NxLogger.verbose(TAG, "[forceOneRunOnObjectAtATime] Sending payload.");

                        conn.connect();

                        this.statusCode = conn.getResponseCode();
                        // A missing Content-Length gives 1. getPercentStatus divides by this
                        // value.
                        this.contentSize = conn.getHeaderFieldInt("Content-Length", 1);
                        // Cleared so getStringBody below reads the error stream instead of
                        // returning an earlier message.
                        this.message = null;

                        // On 200 the body stream stays open for the handler through getStream().
                        // Other codes other than 204 read the error body into message.
                        if (this.statusCode == HttpURLConnection.HTTP_OK) { //200
                            this.stream = conn.getInputStream();
                        } else if (this.statusCode == HttpURLConnection.HTTP_NO_CONTENT) { //204
                            //Do Nothing
                        } else {
                            this.stream = conn.getErrorStream();
                            String body = this.getStringBody();

                            this.message = conn.getResponseMessage() + "\n" + body;
                        }

                        this.valid = true;
                        this.handler.handleSuccessfulHttpTaskCallback(this);

                        success = true;
                    }
                } catch (EOFException eofException) {
                    NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] EOFException occurred with HTTP request "
                            + this.reqType + this.taskUrl + " " + eofException.getMessage());

                    // retryCount grows only on EOF. Once it passes MAX_CONNECTIONS, the failure
                    // callback is called.
                    if (++retryCount <= MAX_CONNECTIONS) {
                        this.disconnect(conn);
                        conn = null;
                        this.reset();
                    } else {
                        this.valid = false;
                        this.handleFailedCase();
                    }
                } catch (IOException ioException) {
                    this.valid = false;
                    NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] IOException occurred with HTTP request "
                            + this.reqType + this.taskUrl + " " + ioException.getLocalizedMessage());
                    this.handleFailedCase();

                    // No retry for other I/O errors.
                    return;//breaking out if the IO exception);
                } catch (Exception e) {
                    this.valid = false;
                    NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] " + e.getClass().getName()
                            + " occurred with HTTP request " + this.taskUrl + " " + NxUtils.getStackTraceAsString(e));
                    this.handleFailedCase();

                    return;//breaking out if the exception
                } finally {
                    // Runs after the handler callback on every attempt. disconnect also clears
                    // valid, so isValid is true only while the success callback runs.
                    this.disconnect(conn);
                }
            }
        } else {
            NxLogger.error(TAG, "[forceOneRunOnObjectAtATime] No handler assigned. Unable to run NxHttpTask.");
        }

    }

    /**
     * @return the InputStream
     */
    public InputStream getStream() {//Used primarily for NxHttpService with file streaming capabilities
        return this.stream;
    }

    /**
     * Creates the connection
     *
     * @param closeConn whether or not the connection should be closed after running
     * @return the connection pertaining to the task.
     */
    private HttpURLConnection createConnection(boolean closeConn) throws IOException {
        HttpURLConnection connection = null;

        try {
            String urlString = taskUrl;

            // If we have parameters passed in, append them to the end of url string
            if (this.urlParams != null && !this.urlParams.isEmpty()) {
                urlString += "?" + NxUtils.urlEncodeUTF8(this.urlParams);
            }

            URL url = new URL(urlString);

            connection = (HttpURLConnection) url.openConnection();
            if (closeConn) {
                connection.setRequestProperty("Connection", "close");
            }

            // HttpURLConnection defaults to GET. For POST and PUT the body is written here, before
            // connect(). A null payload throws NullPointerException, which the caller's generic
            // catch treats as a failure without retry.
            switch (reqType) {
                case POST:
                case PUT:
                    connection.setRequestMethod(reqType.name());
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();
                    break;
                case GET:
                    break;
                case DELETE:
                    connection.setRequestMethod("DELETE");
                    break;
                default:
                    break;
            }
        } catch (MalformedURLException e) {
            this.valid = false;
            NxLogger.error(TAG, "[createConnection] MalformedURLException: " + e.getMessage());
            throw e;
        } catch (IOException e) {
            // The caller's catch reports the failure once, or retries on EOF.
            this.valid = false;
            NxLogger.error(TAG, "[createConnection] IOException" + e.getMessage());
            throw e;
        }

        return connection;
    }

    /**
     * Disconnects a connection
     *
     * @param conn the connection.
     */
    private void disconnect(HttpURLConnection conn) {
        // Also clears valid, even when conn is null.
        if (conn != null) {
            conn.disconnect();
        }

        this.valid = false;
    }

    /**
     * Used to help identify the body of a message when being run on a connection.
     *
     * @return the identified part of the message.
     */
    public String getStringBody() {
        String retnStr = null;

        // No status yet gives null, and no stream (an empty body) gives "". Otherwise the whole
        // stream is read and its lines are joined without line breaks, which consumes the stream.
        if (this.statusCode == 0) {
            retnStr = null;
        } else if (this.message == null && this.stream == null) {
            retnStr = "";
        } else if (this.message == null) {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(this.stream));
            StringBuilder responseStrBuilder = new StringBuilder();

            try {
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
            } catch (IOException e) {
                NxLogger.error(TAG, "[getStringBody] " + e.getMessage());
            }

            retnStr = responseStrBuilder.toString();
        } else {
            retnStr = this.message;
        }

        return retnStr;
    }

    /**
     * Gets the status of the task
     *
     * @return the percentage as a float
     */
    public float getPercentStatus() {
        // Recomputed at most once per second while a file is open; otherwise the cached value,
        // at first 0, is returned. Example: position 16384 of 65536 gives 0.25.
        if (this.fileInfo != null && System.currentTimeMillis() - this.lastUpdate > 1000L) {
            try {
                this.percentDownloaded = (float) this.fileInfo.position() / this.contentSize;
            } catch (IOException e) {
                NxLogger.error(TAG, "[getPercentStatus] " + e.getMessage());
            }

            this.lastUpdate = System.currentTimeMillis();
        }

        return this.percentDownloaded;
    }

    /**
     * Getter for the status code
     *
     * @return the status code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Getter for content size
     *
     * @return the content size
     */
    public int getContentSize() {
        return this.contentSize;
    }

    /**
     * Getter for the supporting data
     *
     * @return the supporting data
     */
    public Object getCompanionData() {
        return this.companionData;
    }

    /**
     * Getter for the status of the validity
     *
     * @return the status
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Getter for the Task URL
     *
     * @return the task URL/
     */
    public String getTaskUrl() {
        return this.taskUrl;
    }


}
