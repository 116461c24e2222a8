/*
 * Sends one error report as a JSON POST and is built to run on its own thread. The constructor
 * captures url, message, code, SDK version, app id and environment. run calls sendError, which
 * serializes these with makePayload and writes the body to urlString followed by api/error.
 * Failures are only written to the Android log, so the caller learns nothing of the outcome.
 */
package com.lanlevel.nxsignal.networking;

import android.util.Log;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NxErrorRequest implements Runnable {

    private static final String TAG = "NxErrorRequest";
    private boolean running = false;
    private String urlString;
    private String errorMessage;
    private int errorCode;
    private String sdkVersion;
    private String appId;
    private String environment;

    public NxErrorRequest(String url, String errorMessage, int errorCode, String sdkVersion, String appId, String environment){
        this.urlString = url;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.sdkVersion = sdkVersion;
        this.appId = appId;
        this.environment = environment;
    }


    /**
     * The keys are nxa, nxenv, message, code and sdk_version. If a put throws, the exception is
     * logged and the keys added before it are still serialized and returned.
     */
    private String makePayload(String errorMessage, int errorCode, String sdkVersion, String appId, String environment){
        JSONObject json = new JSONObject();

        try{
            json.put("nxa", appId);
            json.put("nxenv", environment);
            json.put("message", errorMessage);
            json.put("code", errorCode);
            json.put("sdk_version", sdkVersion);
        }
        catch (JSONException e){
            Log.e(NxLogger.NEXON_TAG, "[makePayload] JSONException occurred " + e.getLocalizedMessage());
        }

        return json.toString();
    }

    @Override
    public void run(){
        sendError();
    }

    public void sendError(){
        String payload =  makePayload(this.errorMessage, this.errorCode, this.sdkVersion, this.appId, this.environment);

        HttpURLConnection connection = null;
        try {
            // The path is appended with no separator, so urlString needs its own trailing slash.
            URL url = new URL(urlString + "api/error");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Allow both reading from and writing to the connection.
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            // The payload is encoded as UTF-8. Closing the writer and stream before asking for the
            // response ends the request body.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(payload);
            writer.flush();
            writer.close();
            os.close();
            // The body goes out only once the response is asked for.
            connection.getResponseCode();
        }
        catch (IOException e){
            Log.e(NxLogger.NEXON_TAG, "[sendError] IOException occurred with error http request " + urlString + " " + e.getLocalizedMessage());
        } catch (Exception e){
            Log.e(NxLogger.NEXON_TAG, "[sendError] Exception occurred with error http request " + urlString + " " + e.getLocalizedMessage());
        } finally {
            // Disconnecting also closes the socket when a write threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
