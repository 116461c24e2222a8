package kr.co.callalin.toy.api.request;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.toy.api.request.tools.platforminfo.NXToyPlatformInfo;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

/**
 * One call to the account server: its parameters and the session's npsn and token are posted as
 * JSON to the type's address, and the answer is read into the type's result class.
 */
public class NXToyRequest {
	public static final int CODE_NETWORK_ERROR = 9000;

	protected final NXToyRequestType type;
	protected final NXToySession session;
	private final Class<? extends NXToyResult> resultClass;
	private final Map<String, Object> params = new HashMap<String, Object>();
	private NXToyRequestListener listener;

	public NXToyRequest(NXToyRequestType type, NXToySession session, Class<? extends NXToyResult> resultClass) {
		this.type = type;
		this.session = session;
		this.resultClass = resultClass;
	}

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public void setListener(NXToyRequestListener listener) {
		this.listener = listener;
	}

	public NXToyRequestListener getListener() {
		return listener;
	}

	/**
	 * Sends the request on the calling thread; the listener has run when this returns.
	 */
	public void exec() {
		NXToyResult result = send();
		result.requestTag = type.getCode();
		if (result.errorCode == 0) {
			onSuccess(result);
		}
		if (listener != null) {
			listener.onComplete(result);
		}
	}

	public void execAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				exec();
			}
		}).start();
	}

	/**
	 * Called before the listener when the server answered errorCode 0.
	 */
	protected void onSuccess(NXToyResult result) {
	}

	private NXToyResult send() {
		Map<String, Object> body = new HashMap<String, Object>(params);
		// Read now, not when the request was made, so a retry after a token refresh sends the
		// new token.
		body.put("npsn", session.getNpsn());
		body.put("npToken", session.getNptoken());
		body.put("locale", NXToyPlatformInfo.getDefaultPlatformInfo().getLocale().getLocaleCode());
		Gson gson = new Gson();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(NXToyRequestType.getServerURL() + "/api/" + type.name()).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(gson.toJson(body).getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				response.write(buffer, 0, read);
			}
			in.close();
			return gson.fromJson(response.toString("UTF-8"), resultClass);
		} catch (Exception e) {
			NXLog.error(type + " request failed: " + e);
			try {
				NXToyResult result = resultClass.newInstance();
				result.errorCode = CODE_NETWORK_ERROR;
				result.errorText = "network error";
				result.errorDetail = e.toString();
				return result;
			} catch (Exception unexpected) {
				return new NXToyResult(CODE_NETWORK_ERROR, "network error", e.toString());
			}
		}
	}
}
