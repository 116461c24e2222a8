package kr.co.callalin.npaccount.session;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.session.NXToySession;

/**
 * Keeps the one session of the app, saved as JSON in the app's preferences so that it survives a
 * restart.
 */
public class NXToySessionManager {
	private static final String PREF_NAME = "NXToySession";
	private static final String KEY_SESSION = "session";

	private static NXToySessionManager instance;

	private final Context appContext;
	private final SharedPreferences pref;
	private NXToySession session;

	private NXToySessionManager(Context appContext) {
		this.appContext = appContext;
		pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String jsonSession = pref.getString(KEY_SESSION, null);
		session = NXStringUtil.isNotNull(jsonSession) ? NXJsonUtil.fromObject(jsonSession, NXToySession.class) : new NXToySession();
	}

	/**
	 * One manager per application; a new application (a restart) loads the saved session.
	 */
	public static synchronized NXToySessionManager getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new NXToySessionManager(context.getApplicationContext());
		}
		return instance;
	}

	public NXToySession getSession() {
		return session;
	}

	public void setSession(NXToySession session) {
		this.session = session;
	}

	public synchronized void save() {
		pref.edit().putString(KEY_SESSION, NXJsonUtil.toJsonString(session)).commit();
	}

	/**
	 * Drops the session, saved copy included.
	 */
	public synchronized void clear() {
		session = new NXToySession();
		save();
	}
}
