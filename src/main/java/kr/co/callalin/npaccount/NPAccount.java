/*
 * Holds the SDK's single NPAccount, which keeps the application context, a work queue that runs
 * account-server requests, the last service info (global flag and membership list) and one cached
 * login plugin per type. Most public calls become an account-server request sent through
 * sendRequest, a plugin call whose answer is then exchanged with the server, or a dialog. Results
 * go back as NXToyResult objects tagged with a request type's code, so one listener can tell
 * replies apart. getInstance(Context) must run before the parameterless getInstance, and enterToy
 * or getServiceInfo must succeed before login type 0 can skip its own service-info request and
 * before showHelpCenter sees the service's global flag.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.NexonStoreException;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.Error;
import com.callalin.platform.store.billing.PaymentInfo;
import com.callalin.platform.store.billing.Product;
import com.callalin.platform.store.billing.Transaction;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.ShareService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.GameServices;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.promotion.PromotionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.daum.NPDaum;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.legoid.NPLegoId;
import kr.co.callalin.android.sns.standin.NPStandInAuthPlugin;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.push.local.NPLocalPushReceiver;
import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.billing.NXPPaymentInfo;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.request.NXToyRequestUtil;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.npaccount.setting.NPOptions;
import kr.co.callalin.npaccount.stats.NPMapWrapper;
import kr.co.callalin.npaccount.worker.NPWork;
import kr.co.callalin.toy.android.ui.auth.NPAgreeTermsDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NPAccountMenuLinkDialog;
import kr.co.callalin.toy.android.ui.auth.view.NPLoginSelectView;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPlateAdapter;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPEventWebDialog;
import kr.co.callalin.toy.android.ui.board.NPFAQDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.board.NPNCSDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.api.request.NXToyLoginRequest;
import kr.co.callalin.toy.api.request.NXToyRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyBannerListResult;
import kr.co.callalin.toy.api.result.NXToyCloseResult;
import kr.co.callalin.toy.api.result.NXToyCreateMGTokenResult;
import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyMapResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyServiceInfoResult;
import kr.co.callalin.toy.api.result.NXToyTermsListResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;
import kr.co.callalin.toy.listener.NPListener;
import kr.co.callalin.toy.session.NXToySession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account SDK's hub: one instance, made by the first getInstance with an Activity or Context,
 * through which the bridge and the SDK's dialogs reach every job.
 */
public class NPAccount {
	/**
	 * Signs in with the device id and no plugin; plugin() has no entry for it.
	 */
	public static final int LOGIN_TYPE_GUEST = 9999;
	/**
	 * The same 90201 that the plugins answer when the user cancels.
	 */
	public static final int CODE_USER_CANCEL = 90201;
	/**
	 * Answered for any type that plugin() returns null for.
	 */
	public static final int CODE_NOT_SUPPORTED_LOGIN_TYPE = 90001;
	/**
	 * Sent to onFailed when a banner group's list comes back empty.
	 */
	public static final int CODE_NO_BANNER = 90300;
	/**
	 * The banner group that showEndingBanner shows.
	 */
	public static final int ENDING_BANNER_GROUP_CODE = -1;
	/**
	 * The settings plate's rows: user info, push/SMS, terms, backup, restore, notice, FAQ, help
	 * center, forum.
	 */
	private static final int[] PLATE_ROWS = {R.string.npres_plate_user_info, R.string.npres_plate_push_setting, R.string.npres_plate_terms,
			R.string.npres_data_backup_title, R.string.npres_data_restore_title, R.string.npres_plate_notice, R.string.npres_plate_faq,
			R.string.npres_plate_help, R.string.npres_plate_forum};
	/**
	 * Manifest meta-data key holding the account server's address.
	 */
	private static final String SERVER_URL_KEY = "NPAccountServerURL";
	/**
	 * Preferences file holding the ids of dispatched local notifications.
	 */
	private static final String LOCAL_PUSH_PREF_NAME = "NPLocalPush";
	/**
	 * Key of the set of notificationIDs as text, the only record cancelAllLocalPush has of which
	 * alarms exist.
	 */
	private static final String KEY_LOCAL_PUSH_IDS = "notificationIDs";

	/**
	 * The login types with a plugin.
	 */
	private static final int[] SNS_TYPES = {4, 5, 106, 1, 8, 3, 104, 101, 102, 103, 9998};

	/**
	 * Set only inside the synchronized getInstance(Context).
	 */
	private static NPAccount instance;

	/**
	 * Set by getInstance(Activity, String); enterToy passes it to the analytics start.
	 */
	public String serviceID;

	/**
	 * Always the application context, never an Activity; replaced when getInstance sees a
	 * different application.
	 */
	private Context context;
	/**
	 * Made once in the constructor and kept for the instance's life.
	 */
	private final NXToyLocaleManager localeManager;
	/**
	 * Starts with a default NPOptions; setOptions ignores null.
	 */
	private NPOptions options = new NPOptions();
	/**
	 * Runs every account-server request; rebuilt with the new context when the application context
	 * changes.
	 */
	private NPWork work;
	/**
	 * Copied from the last successful service info; false until one arrives.
	 */
	private boolean global;
	/**
	 * Null until service info arrives; login type 0 takes null to mean the list has not been
	 * fetched yet.
	 */
	private List<Integer> membershipList;
	/**
	 * Login type to plugin, filled lazily by plugin() and cleared when the context changes so
	 * plugins are rebuilt with the new context.
	 */
	private final SparseArray<NPAuthPlugin> plugins = new SparseArray<NPAuthPlugin>();

	private NPAccount(Context context) {
		// The application context is kept so the singleton outlives the Activity that made it.
		this.context = context.getApplicationContext();
		this.localeManager = NXToyLocaleManager.getInstance(this.context);
		this.work = new NPWork(this.context);
		// Called for its side effect of creating the preference singleton with this context.
		NPCommonPrefCtl.getInstance(this.context);
		// Read before any request is made, so the first request already goes to the configured
		// server.
		loadServerURL();
	}

	/**
	 * The account server's address comes from the manifest's NPAccountServerURL meta-data.
	 */
	private void loadServerURL() {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Without the meta-data key the request types keep the address they already had.
			if (metaData != null && metaData.getString(SERVER_URL_KEY) != null) {
				NXToyRequestType.setServerURL(metaData.getString(SERVER_URL_KEY));
			}
		} catch (PackageManager.NameNotFoundException e) {
			NXLog.error(e.toString());
		}
	}

	/**
	 * The instance an earlier call with an Activity or Context made; null before that.
	 */
	public static NPAccount getInstance() {
		// Not synchronized and makes nothing; callers must have called a getInstance with a
		// context first.
		return instance;
	}

	/**
	 * Makes the instance on the first call; later calls only refresh the stored context when the
	 * application changed.
	 */
	public static synchronized NPAccount getInstance(Context context) {
		if (instance == null) {
			instance = new NPAccount(context);
		} else if (context != null && instance.context != context.getApplicationContext()) {
			instance.context = context.getApplicationContext();
			instance.work = new NPWork(instance.context);
			// Cached plugins hold the old context and are dropped, to be rebuilt by plugin() on
			// their next use.
			instance.plugins.clear();
			// Called for its side effect on the locale manager; the localeManager field itself
			// keeps the manager made at construction.
			NXToyLocaleManager.getInstance(context);
			NPCommonPrefCtl.getInstance(context);
			instance.loadServerURL();
		}
		return instance;
	}

	public static NPAccount getInstance(Activity activity) {
		return getInstance((Context) activity);
	}

	public static NPAccount getInstance(Activity activity, String serviceID) {
		NPAccount account = getInstance((Context) activity);
		// Overwritten on every call, even with null.
		account.serviceID = serviceID;
		return account;
	}

	public void setOptions(NPOptions options) {
		if (options != null) {
			// A null options object is ignored and the previous options stay.
			this.options = options;
		}
	}

	public NPOptions getOptions() {
		return options;
	}

	/**
	 * A null country (an unknown code number) keeps the current one.
	 */
	public void setCountry(NXLocale.COUNTRY country) {
		localeManager.setCountry(country);
	}

	public NXLocale.COUNTRY getCountry() {
		return localeManager.getCountry();
	}

	public String getCountryLetterCode() {
		// The current country's two-letter code, e.g. "JP" for Japan.
		return getCountry().getCountryCode();
	}

	/**
	 * A null locale (an unknown code number) keeps the current one.
	 */
	public void setLocale(NXLocale.LOCALE locale) {
		localeManager.setLocale(locale);
	}

	public NXLocale.LOCALE getLocale() {
		return localeManager.getLocale();
	}

	// Account server, sessions and requests

	public void enterToy(final Activity activity, final NPListener listener) {
		// Analytics starts before the request, whatever the request's outcome.
		NPMapWrapper.loggingStart(activity, serviceID);
		// The chain is: service info, then keepServiceInfo, then, only for a saved session, a
		// token refresh.
		NXToyRequest request = NXToyRequestUtil.create(NXToyRequestType.GetServiceInfo, getSessionManager());
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode != 0) {
					// Failures of any step are re-tagged EnterToy, so the caller sees a single
					// request type.
					listener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail, NXToyRequestType.EnterToy.getCode()));
					return;
				}
				keepServiceInfo((NXToyServiceInfoResult) result);
				// -1 means no saved session, so entering is done once service info is kept.
				if (getLoginType() == -1) {
					listener.onResult(new NXToyResult(0, "", "", NXToyRequestType.EnterToy.getCode()));
					return;
				}
				// The saved session comes back with a fresh token.
				NXToyRequest tokenRequest = NXToyRequestUtil.create(NXToyRequestType.CreateNPToken, getSessionManager());
				tokenRequest.setListener(new NXToyRequestListener() {
					@Override
					public void onComplete(NXToyResult tokenResult) {
						if (tokenResult.errorCode == 0) {
							// The session is saved only with a fresh token; on failure the stored
							// session stays as it was and the error still goes out tagged
							// EnterToy.
							getSessionManager().save();
						}
						listener.onResult(new NXToyResult(tokenResult.errorCode, tokenResult.errorText, tokenResult.errorDetail, NXToyRequestType.EnterToy.getCode()));
					}
				});
				// Queued from inside the first request's callback, so it always runs after the
				// service info is kept.
				work.run(tokenRequest);
			}
		});
		work.run(request);
	}

	public void getServiceInfo(final NPListener listener) {
		NXToyRequest request = NXToyRequestUtil.create(NXToyRequestType.GetServiceInfo, getSessionManager());
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode == 0) {
					// Kept only on success; the result goes out with its own GetServiceInfo tag.
					keepServiceInfo((NXToyServiceInfoResult) result);
				}
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	private void keepServiceInfo(NXToyServiceInfoResult serviceInfo) {
		// Client id and title go to preferences for the page addresses that showHelpCenter and
		// showGameInfo build; global and membershipList live only in memory.
		NPCommonPrefCtl commonPrefCtl = NPCommonPrefCtl.getInstance(context);
		commonPrefCtl.setServiceClientId(serviceInfo.result.clientId);
		commonPrefCtl.setServiceTitle(serviceInfo.result.title);
		global = serviceInfo.result.global;
		membershipList = serviceInfo.result.membershipList;
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * The signed-in session's login type, -1 when nobody is signed in.
	 */
	public int getLoginType() {
		// Read from the session manager each time, so it follows any session change.
		return getSessionManager().getSession().getType();
	}

	/**
	 * 0 opens the login selection screen; 9999 signs in as this device's guest.
	 */
	public void login(final Activity activity, final int loginType, final NPListener listener) {
		// Type 0 means: let the user pick a type from the selection screen.
		if (loginType == 0) {
			// A list from an earlier service info is reused; otherwise it is fetched first.
			if (membershipList != null) {
				showLoginSelect(activity, listener);
				return;
			}
			getServiceInfo(new NPListener() {
				@Override
				public void onResult(final NXToyResult result) {
					// The dialog must be built on the UI thread, and the service-info answer may
					// arrive on another one.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result.errorCode == 0) {
								showLoginSelect(activity, listener);
							} else {
								listener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail, NXToyRequestType.Login.getCode()));
							}
						}
					});
				}
			});
		} else if (loginType == LOGIN_TYPE_GUEST) {
			// The guest signs in with the stored device id and no token.
			loginToServer(loginType, NPCommonPrefCtl.getInstance(context).getDeviceId(), null, listener);
		} else if (plugin(loginType) == null) {
			// Any type without a plugin, e.g. 2, answers CODE_NOT_SUPPORTED_LOGIN_TYPE tagged
			// Login.
			listener.onResult(new NXToyResult(CODE_NOT_SUPPORTED_LOGIN_TYPE, "not supported login type", "login type " + loginType, NXToyRequestType.Login.getCode()));
		} else {
			final NPAuthPlugin plugin = plugin(loginType);
			// A login starts a new session: the signed-in one goes only to the calls on its account.
			plugin.extraData = null;
			plugin.login(activity, new NPAuthListener() {
				@Override
				public void onResult(int code, String msg, Bundle data) {
					// Every plugin answer, success or failure, goes through loginWithPlugin.
					loginWithPlugin(loginType, plugin, code, msg, data, listener);
				}
			});
		}
	}

	/**
	 * An email login brings its account session along; other plugins' sign-ins are exchanged with
	 * the account server for one.
	 */
	private void loginWithPlugin(int loginType, NPAuthPlugin plugin, int code, String msg, Bundle data, NPListener listener) {
		if (code != 0) {
			// A plugin failure goes out tagged Login, as the dialog's own result when it gave one.
			listener.onResult(pluginResult(code, msg, data, NXToyRequestType.Login));
			return;
		}
		if (loginType == 4) {
			// The email plugin returns its account session as JSON under KEY_TOY_SESSION.
			NXToySession emailSession = NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_SESSION), NXToySession.class);
			// The fields are copied into the current session object and saved, rather than the
			// object being replaced.
			NXToySession session = getSessionManager().getSession();
			session.setNpsn(emailSession.getNpsn());
			session.setNPToken(emailSession.getNptoken());
			session.setNpaCode(emailSession.getNpaCode());
			session.setAccountId(emailSession.getAccountId());
			// Type 4 is set by hand, since no server login runs for email to set it.
			session.setType(4);
			getSessionManager().save();
			// Analytics gets the new npsn as text.
			NPMapWrapper.setNpsn(String.valueOf(session.getNpsn()));
			// The email plugin reads its connection from this record.
			plugin.getEditor().putString(plugin.getServiceName(), session.getAccountId()).commit();
			// The email dialog's own login result is passed on, re-tagged Login.
			NXToyLoginResult result = NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_RESULT), NXToyLoginResult.class);
			result.requestTag = NXToyRequestType.Login.getCode();
			listener.onResult(result);
			return;
		}
		// Every other plugin's id and access token are exchanged with the account server through
		// loginToServer.
		loginToServer(loginType, data.getString(NPAuthPlugin.KEY_ID), data.getString(NPAuthPlugin.KEY_ACCESSTOKEN), listener);
	}

	/**
	 * The plugin's failure as a result of the job: the dialog's own result when it gave one.
	 */
	private NXToyResult pluginResult(int code, String msg, Bundle data, NXToyRequestType type) {
		NXToyResult result;
		// The dialog's own result is preferred so the server's code reaches the caller unchanged;
		// otherwise code and message are used, the message as both text and detail.
		if (data != null && data.getString(NPEmail.KEY_TOY_RESULT) != null) {
			result = NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_RESULT), NXToyResult.class);
		} else {
			result = new NXToyResult(code, msg, msg);
		}
		// Re-tagged in both cases with the calling job's type.
		result.requestTag = type.getCode();
		return result;
	}

	/**
	 * The login plugin of a type, made once; null for the guest and the unsupported types.
	 */
	private synchronized NPAuthPlugin plugin(int type) {
		// Synchronized so two threads asking for the same type get one plugin object.
		NPAuthPlugin plugin = plugins.get(type);
		if (plugin == null) {
			switch (type) {
				case 4:
					plugin = new NPEmail(context);
					break;
				case 5:
					plugin = new NPDaum(context);
					break;
				case 106:
					plugin = new NPLegoId(context);
					break;
				// These types share one class that is told its type.
				case 1: case 8: case 3: case 104: case 101: case 102: case 103: case 9998:
					plugin = new NPStandInAuthPlugin(context, type);
					break;
				default:
					// Types outside the switch, such as 0, -1 and the guest 9999, return null and
					// are not cached.
					return null;
			}
			// Cached until the next context change clears the array.
			plugins.put(type, plugin);
		}
		return plugin;
	}

	private void showLoginSelect(final Activity activity, final NPListener listener) {
		final Dialog dialog = new Dialog(activity, R.style.ToyDialogTheme);
		dialog.setContentView(R.layout.np_login_select);
		NPLoginSelectView loginSelectView = (NPLoginSelectView) dialog.findViewById(R.id.login_select_view);
		// The selection view is given the membership list kept from service info.
		loginSelectView.setMembershipList(membershipList);
		loginSelectView.setOnLoginButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Each button's tag is its login type as an Integer, so the chosen type goes back
				// through login.
				login(activity, (Integer) view.getTag(), listener);
			}
		});
		loginSelectView.setOnCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Closing the selection counts as a user cancel tagged Login.
				listener.onResult(new NXToyResult(CODE_USER_CANCEL, "user cancel", "user cancel", NXToyRequestType.Login.getCode()));
			}
		});
		dialog.show();
	}

	/**
	 * Exchanges a sign-in for an account session, which is saved.
	 */
	private void loginToServer(final int loginType, String id, String token, final NPListener listener) {
		final NXToySessionManager sessionManager = getSessionManager();
		NXToyLoginRequest request = (NXToyLoginRequest) NXToyRequestUtil.create(NXToyRequestType.Login, sessionManager);
		// id and token are what the plugin returned; the guest has a null token.
		request.set(loginType, id, token);
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode == 0) {
					// The server answers the account's first type; the session's is the one signed in with.
					((NXToyLoginResult) result).result.type = loginType;
					// The session is set to the signed-in type and saved only on success.
					sessionManager.getSession().setType(loginType);
					sessionManager.save();
					// Analytics gets the npsn of the new session.
					NPMapWrapper.setNpsn(String.valueOf(sessionManager.getSession().getNpsn()));
				}
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	public void logout(final NPListener listener) {
		// The current login type's plugin; with nobody signed in (-1) or a guest the plugin is
		// null and only the server logout runs.
		NPAuthPlugin plugin = plugin(getLoginType());
		if (plugin != null) {
			// The plugin receives the account session as JSON before it logs out.
			plugin.extraData = NXJsonUtil.toJsonString(getSessionManager().getSession());
			// The plugin's answer is not awaited; the server logout is sent whatever it does.
			plugin.logout(context, null);
		}
		sendRequest(NXToyRequestType.Logout, null, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode == 0) {
					// The local session is cleared only when the server accepts the logout; on
					// failure it stays.
					getSessionManager().clear();
				}
				listener.onResult(result);
			}
		});
	}

	/**
	 * The account is withdrawn after a grace period; until then recoverUser takes it back.
	 */
	public void unregisterService(NPListener listener) {
		// Carries no parameters; the session manager's session identifies the account.
		sendRequest(NXToyRequestType.Unregister, null, listener);
	}

	public void recoverUser(Activity activity, NPListener listener) {
		sendRequest(NXToyRequestType.RecoverUser, null, listener);
	}

	/**
	 * Switches to the account that the last sign-in turned out to belong to.
	 */
	public void resolveAlreadyLoginedUser(Activity activity, final NPListener listener) {
		sendRequest(NXToyRequestType.ResolveAlreadyLoginedUser, null, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode == 0) {
					((NXToyLoginResult) result).applyTo(getSessionManager().getSession());
					getSessionManager().save();
				}
				listener.onResult(result);
			}
		});
	}

	/**
	 * True for the codes of a sign-in that belongs to another account.
	 */
	public boolean isAuthCrashError(int errorCode) {
		return errorCode == 1201 || errorCode == 1202 || errorCode == 1301;
	}

	public void getUserInfo(NPListener listener) {
		sendRequest(NXToyRequestType.GetUserInfo, null, listener);
	}

	public void getCountryFromServer(NPListener listener) {
		sendRequest(NXToyRequestType.GetCountry, null, listener);
	}

	public void loadLocatedCountry(NPListener listener) {
		sendRequest(NXToyRequestType.LoadLocatedCountry, null, listener);
	}

	/**
	 * 1 agrees to push messages, 0 refuses; the stored value follows the server's answer.
	 */
	public void setPushAgreement(final int agree, final NPListener listener) {
		// Any value other than 1 sends OffPush, while the stored value is the argument as given.
		sendRequest(agree == 1 ? NXToyRequestType.OnPush : NXToyRequestType.OffPush, null, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode == 0) {
					NPCommonPrefCtl.getInstance(context).setPushAgree(agree);
				}
				listener.onResult(result);
			}
		});
	}

	public void getPolicy(String kind, NPListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The server is asked for the policy of this kind.
		params.put("kind", kind);
		sendRequest(NXToyRequestType.GetPolicy, params, listener);
	}

	public void validatePolicy(int code, HashMap<String, Object> params, NPListener listener) {
		// A copy, so adding "code" leaves the caller's map untouched; a "code" key already in
		// params is overwritten.
		Map<String, Object> request = new HashMap<String, Object>(params);
		request.put("code", code);
		sendRequest(NXToyRequestType.ValidatePolicy, request, listener);
	}

	public void agree(Activity activity, List<NXToyTerm> terms, NPListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The term list goes on the request as one value.
		params.put("terms", terms);
		sendRequest(NXToyRequestType.AgreeTerms, params, listener);
	}

	/**
	 * Sends a request of the session through the work queue; its result goes to the listener.
	 */
	private void sendRequest(NXToyRequestType type, Map<String, Object> params, final NPListener listener) {
		// Built with the session manager so the request carries the current session.
		NXToyRequest request = NXToyRequestUtil.create(type, getSessionManager());
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Each map entry becomes one request parameter.
				request.put(param.getKey(), param.getValue());
			}
		}
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				// The result is passed on unchanged, tagged by its request type.
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	private NXToySessionManager getSessionManager() {
		// Looked up on every use with the current context, so a context change takes effect at
		// once.
		return NXToySessionManager.getInstance(context);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, NPListener listener) {
		// Every cached plugin sees every activity result, whether or not it started that activity;
		// plugins not yet made see none.
		for (int i = 0; i < plugins.size(); i++) {
			plugins.valueAt(i).onActivityResult(activity, requestCode, resultCode, data);
		}
		// The store gets the same result, after the plugins.
		NexonStore.handleActivityResult(requestCode, resultCode, data);
	}

	// Login plugins and social networks

	/**
	 * type to {accessToken, secretToken} of each plugin signed in to its service. The plugins
	 * answer getAccessToken and isConnect at once.
	 */
	public void getSnsTokenList(Activity activity, NPListener listener) {
		// Filled by the plugins' callbacks inside the loop.
		final Map<String, Object> tokens = new HashMap<String, Object>();
		for (final int type : SNS_TYPES) {
			// Every type in SNS_TYPES has a case in plugin(), so plugin(type) is not null here.
			plugin(type).getAccessToken(context, new NPAuthListener() {
				@Override
				public void onResult(int code, String msg, Bundle data) {
					// Only a code 0 answer with a non-empty access token is listed; NPLegoId
					// answers 90200, so type 106 is absent.
					if (code == 0 && NXStringUtil.isNotNull(data.getString(NPAuthPlugin.KEY_ACCESSTOKEN))) {
						Map<String, String> token = new HashMap<String, String>();
						token.put("accessToken", data.getString(NPAuthPlugin.KEY_ACCESSTOKEN));
						token.put("secretToken", data.getString(NPAuthPlugin.KEY_SECRETTOKEN));
						// Keyed by the type as text, e.g. "5".
						tokens.put(String.valueOf(type), token);
					}
				}
			});
		}
		// The map is sent right after the loop, so only answers given during the calls are in it.
		listener.onResult(mapResult(NXToyRequestType.GetSnsTokenList, tokens));
	}

	/**
	 * Signs in to the service of snsType and links it to the signed-in account.
	 */
	public void snsConnect(Activity activity, final int snsType, final NPListener listener) {
		final NPAuthPlugin plugin = plugin(snsType);
		if (plugin == null) {
			// A type without a plugin answers CODE_NOT_SUPPORTED_LOGIN_TYPE tagged SnsConnect.
			listener.onResult(notSupported(snsType, NXToyRequestType.SnsConnect));
			return;
		}
		// The plugin receives the signed-in account session as JSON, unlike a plain login which
		// clears it.
		plugin.extraData = NXJsonUtil.toJsonString(getSessionManager().getSession());
		plugin.login(activity, new NPAuthListener() {
			@Override
			public void onResult(int code, String msg, Bundle data) {
				if (code != 0) {
					listener.onResult(pluginResult(code, msg, data, NXToyRequestType.SnsConnect));
					return;
				}
				// Email identifies the link by the account id of its session; the other plugins by
				// the id they return.
				final String id = snsType == 4 ? NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_SESSION), NXToySession.class).getAccountId() : data.getString(NPAuthPlugin.KEY_ID);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("loginType", snsType);
				params.put("id", id);
				// The access token is sent as the plugin gave it, possibly empty or null.
				params.put("token", data.getString(NPAuthPlugin.KEY_ACCESSTOKEN));
				sendRequest(NXToyRequestType.SnsConnect, params, new NPListener() {
					@Override
					public void onResult(NXToyResult result) {
						if (result.errorCode == 0) {
							// The link is remembered only once the server accepts it, keyed by the
							// plugin's service name, e.g. "legoid" for type 106.
							plugin.getEditor().putString(plugin.getServiceName(), id).commit();
						}
						listener.onResult(result);
					}
				});
			}
		});
	}

	public void snsDisconnect(Activity activity, int snsType, final NPListener listener) {
		final NPAuthPlugin plugin = plugin(snsType);
		if (plugin == null) {
			listener.onResult(notSupported(snsType, NXToyRequestType.SnsDisconnect));
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginType", snsType);
		// The server unlinks first; the plugin logs out only after that succeeds, so a failure
		// leaves it signed in.
		sendRequest(NXToyRequestType.SnsDisconnect, params, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode == 0) {
					// Logged out with no listener; its answer is not awaited.
					plugin.logout(context, null);
				}
				listener.onResult(result);
			}
		});
	}

	public void getSnsUserInfo(int snsType, Activity activity, final NPListener listener) {
		NPAuthPlugin plugin = plugin(snsType);
		if (plugin == null) {
			listener.onResult(notSupported(snsType, NXToyRequestType.GetSnsUserInfo));
			return;
		}
		// As in snsConnect, the plugin receives the account session as JSON.
		plugin.extraData = NXJsonUtil.toJsonString(getSessionManager().getSession());
		plugin.getUserInfo(context, new NPAuthListener() {
			@Override
			public void onResult(int code, String msg, Bundle data) {
				if (code != 0) {
					listener.onResult(pluginResult(code, msg, data, NXToyRequestType.GetSnsUserInfo));
					return;
				}
				Map<String, Object> userInfo = new HashMap<String, Object>();
				// Only id and email are copied; a plugin that gives no email, such as NPLegoId,
				// yields a null "email".
				userInfo.put("id", data.getString(NPAuthPlugin.KEY_ID));
				userInfo.put("email", data.getString(NPAuthPlugin.KEY_EMAIL));
				listener.onResult(mapResult(NXToyRequestType.GetSnsUserInfo, userInfo));
			}
		});
	}

	/**
	 * type to 0 (connected) or 90200 for every plugin.
	 */
	public void getSnsConnectionStatus(Activity activity, NPListener listener) {
		final Map<String, Object> status = new HashMap<String, Object>();
		for (final int type : SNS_TYPES) {
			plugin(type).isConnect(context, new NPAuthListener() {
				@Override
				public void onResult(int code, String msg, Bundle data) {
					// Each type's answer code is stored as is under the type as text, e.g. "106"
					// to 0 while an id is stored.
					status.put(String.valueOf(type), code);
				}
			});
		}
		// Sent right after the loop, so only answers given during the calls count.
		listener.onResult(mapResult(NXToyRequestType.GetSnsConnectionStatus, status));
	}

	/**
	 * filterType "app" keeps the friends who use this app; hasNext tells whether a page follows
	 * nextPage.
	 */
	public void getFriends(int snsType, int nextPage, String filterType, final NPListener listener) {
		NPAuthPlugin plugin = plugin(snsType);
		if (plugin == null) {
			listener.onResult(notSupported(snsType, NXToyRequestType.GetFriends));
			return;
		}
		// Only the exact text "app" keeps app users; null or "App" give false.
		plugin.getFriends(context, nextPage, "app".equals(filterType), new NPAuthFriendsListener() {
			@Override
			public void onResult(int code, String msg, boolean hasNext, List<Bundle> friends) {
				if (code != 0) {
					// The plugin's message is used as both text and detail, tagged GetFriends.
					listener.onResult(new NXToyResult(code, msg, msg, NXToyRequestType.GetFriends.getCode()));
					return;
				}
				List<String> ids = new ArrayList<String>();
				// Each friend bundle contributes only its id.
				for (Bundle friend : friends) {
					ids.add(friend.getString(NPAuthPlugin.KEY_ID));
				}
				Map<String, Object> page = new HashMap<String, Object>();
				page.put("hasNext", hasNext);
				page.put("friends", ids);
				listener.onResult(mapResult(NXToyRequestType.GetFriends, page));
			}
		});
	}

	private static NXToyResult notSupported(int snsType, NXToyRequestType type) {
		// The same result login answers for an unsupported type, tagged with the calling job's
		// type.
		return new NXToyResult(CODE_NOT_SUPPORTED_LOGIN_TYPE, "not supported login type", "login type " + snsType, type.getCode());
	}

	private static NXToyMapResult mapResult(NXToyRequestType type, Map<String, Object> map) {
		// Only the tag and the map are set on the result.
		NXToyMapResult result = new NXToyMapResult();
		result.requestTag = type.getCode();
		result.result = map;
		return result;
	}

	// Web, board and terms dialogs, permissions

	public void showNotice(Activity activity, NPCloseListener listener) {
		NPNoticeDialog dialog = NPNoticeDialog.newInstance();
		dialog.setCloseListener(listener);
		// Shown through the Activity's fragment manager under the dialog's TAG.
		dialog.show(activity.getFragmentManager(), NPNoticeDialog.TAG);
	}

	public void showFAQ(Activity activity) {
		NPFAQDialog.newInstance().show(activity.getFragmentManager(), NPFAQDialog.TAG);
	}

	/**
	 * Global services sign in to the page server's help center; others open the service's own
	 * help page. The params go along as JSON.
	 */
	public void showHelpCenter(Activity activity, Map<String, String> params) {
		// A null map sends null rather than "{}".
		String jsonParams = params == null ? null : new Gson().toJson(params);
		// global comes from keepServiceInfo; before service info it is false and the service's own
		// page opens.
		if (global) {
			NPCSDialog.newInstance(jsonParams).show(activity.getFragmentManager(), NPCSDialog.TAG);
		} else {
			// Built as the page server address plus "/ncs?client_id=" and the stored client id.
			String url = NXToyRequestType.getPageServerURL() + "/ncs?client_id=" + NPCommonPrefCtl.getInstance(context).getServiceClientId();
			NPNCSDialog.newInstance(localeManager.getString(R.string.npres_help_center), url, jsonParams).show(activity.getFragmentManager(), NPNCSDialog.TAG);
		}
	}

	/**
	 * With postData the page is asked for by a POST of it.
	 */
	public void showWeb(Activity activity, String title, String url, String postData) {
		NPWebDialogTitleBar dialog = NPWebDialogTitleBar.newInstance(title, url);
		// Put into the arguments that newInstance made; a null postData is stored as null.
		dialog.getArguments().putString(NPWebDialogTitleBar.KEY_POST_DATA, postData);
		// Tagged by a fixed string, as in showGameInfo.
		dialog.show(activity.getFragmentManager(), "NPWebDialogTitleBar");
	}

	public void showEventWeb(Activity activity, String url) {
		NPEventWebDialog.newInstance(url).show(activity.getFragmentManager(), NPEventWebDialog.TAG);
	}

	public void showToday(Activity activity, int groupCode) {
		NPShowTodayDialog.newInstance(groupCode).show(activity.getFragmentManager(), NPShowTodayDialog.TAG);
	}

	/**
	 * Only the shop's META links come back, tagged WebShop.
	 */
	public void webShop(Activity activity, int shopId, NPListener listener) {
		NPShopDialog dialog = NPShopDialog.newInstance(shopId);
		dialog.setResultListener(listener);
		dialog.show(activity.getFragmentManager(), NPShopDialog.TAG);
	}

	public void showGameInfo(Activity activity) {
		NPCommonPrefCtl commonPrefCtl = NPCommonPrefCtl.getInstance(context);
		// The page server address plus "/gameinfo?client_id=" and the stored client id, titled
		// with the stored service title.
		String url = NXToyRequestType.getPageServerURL() + "/gameinfo?client_id=" + commonPrefCtl.getServiceClientId();
		NPWebDialogTitleBar.newInstance(commonPrefCtl.getServiceTitle(), url).show(activity.getFragmentManager(), "NPWebDialogTitleBar");
	}

	public void showTermsOfAgree(Activity activity, NPListener listener) {
		// Made with a null argument; the result of the agreement goes to the listener.
		NPAgreeTermsDialog dialog = NPAgreeTermsDialog.newInstance(null);
		dialog.setResultListener(listener);
		dialog.show(activity.getFragmentManager(), NPAgreeTermsDialog.TAG);
	}

	/**
	 * Lists every term; a failed request shows nothing.
	 */
	public void showTermsList(final Activity activity, final String title) {
		NXToyRequest request = NXToyRequestUtil.create(NXToyRequestType.GetTermsList, getSessionManager());
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(final NXToyResult result) {
				// A failure is only logged; no listener exists to hear it.
				if (result.errorCode != 0) {
					NXLog.error("showTermsList " + result);
					return;
				}
				// The answer may arrive off the UI thread, and the dialog is shown on it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NPTermsListDialog dialog = NPTermsListDialog.newInstance(title);
						dialog.setTermsList(((NXToyTermsListResult) result).result.terms);
						dialog.show(activity.getFragmentManager(), NPTermsListDialog.TAG);
					}
				});
			}
		});
		work.run(request);
	}

	public void requestPermissions(Activity activity, String[] permissions, int requestCode, String rationale, final NPRuntimePermissionListener listener) {
		// The SDK's listener is wrapped in the manager's, which receives the answer unchanged.
		NXRuntimePermissionManager.getInstance().requestPermissions(activity, permissions, requestCode, rationale, new NXRuntimePermissionListener() {
			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults) {
				listener.onResult(requestCode, permissions, grantResults);
			}
		});
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// The manager finds the listener by request code; activity is not needed for that.
		NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Settings plate, backup, account menu, banners

	/**
	 * The settings plate. group has a bit per row in PLATE_ROWS order (0 shows every row); params
	 * may hold the plate's "title" and go on to the help center. The results of what a row opens
	 * go to onActionPerformedResult.
	 */
	public void showPlate(final Activity activity, int group, final Map<String, String> params, final NPPlateListener listener) {
		final Dialog dialog = new Dialog(activity, R.style.ToyDialogTheme);
		// The orientation at the moment of the call picks the layout; the adapter gets it too.
		int orientation = activity.getResources().getConfiguration().orientation;
		dialog.setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.plate_landscape : R.layout.plate_portrait);
		// A "title" in params replaces the default plate title.
		String title = params == null ? null : params.get("title");
		((TextView) dialog.findViewById(R.id.title)).setText(title != null ? title : localeManager.getString(R.string.npres_plate_title));
		// The plate is the top level, so it has no back button.
		dialog.findViewById(R.id.backBtn).setVisibility(View.GONE);
		dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		final List<Integer> rows = new ArrayList<Integer>();
		ArrayList<String> itemList = new ArrayList<String>();
		// Bit n shows PLATE_ROWS[n]: group 5 (binary 101) shows rows 0 and 2, user info and terms,
		// while 0 shows all nine; bits past the ninth are ignored.
		for (int row = 0; row < PLATE_ROWS.length; row++) {
			if (group == 0 || (group & (1 << row)) != 0) {
				// rows maps a list position to its plate row, since hidden rows shift positions:
				// with group 5, position 1 is row 2.
				rows.add(row);
				itemList.add(localeManager.getString(PLATE_ROWS[row]));
			}
		}
		// The push, backup and restore dialogs report through this to onActionPerformedResult.
		final NPListener resultListener = new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				listener.onActionPerformedResult(result);
			}
		};
		NPPlateAdapter adapter = new NPPlateAdapter(activity, dialog, itemList);
		adapter.setOnItemClickListener(new NPPlateAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Converts the tapped position back into its plate row.
				int row = rows.get(position);
				// The row's own title becomes the opened dialog's title.
				String rowTitle = localeManager.getString(PLATE_ROWS[row]);
				switch (row) {
					case 0:
						// The current login type is passed as the dialog opens.
						NPUserInfoDialog.newInstance(rowTitle, getLoginType()).show(activity.getFragmentManager(), NPUserInfoDialog.TAG);
						break;
					case 1:
						NPPushSettingDialog pushSettingDialog = NPPushSettingDialog.newInstance(rowTitle, null, null);
						pushSettingDialog.setResultListener(resultListener);
						pushSettingDialog.show(activity.getFragmentManager(), NPPushSettingDialog.TAG);
						break;
					case 2:
						showTermsList(activity, rowTitle);
						break;
					case 3:
						showDataBackup(activity, resultListener);
						break;
					case 4:
						showDataRestore(activity, resultListener);
						break;
					case 5:
						showNotice(activity, new NPCloseListener() {
							@Override
							public void onClose(NXToyCloseResult result) {
								// Notice closes are re-tagged ShowNotice before reaching the
								// plate's listener.
								result.requestTag = NXToyRequestType.ShowNotice.getCode();
								listener.onActionPerformedResult(result);
							}
						});
						break;
					case 6:
						showFAQ(activity);
						break;
					case 7:
						showHelpCenter(activity, params);
						break;
					default:
						// Row 8, the forum, opened with -1.
						NPForumDialog.newInstance(-1).show(activity.getFragmentManager(), NPForumDialog.TAG);
						break;
				}
			}
		});
		adapter.setBackground(Color.BLACK);
		// The items are laid out for the orientation read above.
		adapter.showItem(orientation);
		dialog.show();
	}

	public void showPushNSmsSetting(Activity activity, NPListener listener) {
		// Titled like the plate's push row, and its result goes straight to the listener.
		NPPushSettingDialog dialog = NPPushSettingDialog.newInstance(localeManager.getString(R.string.npres_plate_push_setting), null, null);
		dialog.setResultListener(listener);
		dialog.show(activity.getFragmentManager(), NPPushSettingDialog.TAG);
	}

	/**
	 * Shows a new migration token for the user to enter on another device; a token the server
	 * refuses is reported as a DataBackup result.
	 */
	public void showDataBackup(final Activity activity, final NPListener listener) {
		// A new migration token is asked for on each call.
		sendRequest(NXToyRequestType.CreateMGToken, null, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				if (result.errorCode != 0) {
					// A refused token is re-tagged DataBackup so it reads as this job's failure.
					result.requestTag = NXToyRequestType.DataBackup.getCode();
					listener.onResult(result);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog shows the token from the result.
						NPDataBackupDialog dialog = NPDataBackupDialog.newInstance(null, ((NXToyCreateMGTokenResult) result).result.mgToken);
						dialog.setResultListener(listener);
						dialog.show(activity.getFragmentManager(), NPDataBackupDialog.TAG);
					}
				});
			}
		});
	}

	public void showDataRestore(Activity activity, NPListener listener) {
		NPDataRestoreDialog dialog = NPDataRestoreDialog.newInstance(null);
		dialog.setResultListener(listener);
		dialog.show(activity.getFragmentManager(), NPDataRestoreDialog.TAG);
	}

	public void showAccountMenu(Activity activity, NPListener listener) {
		// An ordinary dialog, not a fragment, made with the activity and listener.
		new NPAccountMenuLinkDialog(activity, listener).show();
	}

	public void showBanner(Activity activity, int groupCode, NPBannerListener listener) {
		// A null ending listener keeps the exit button hidden.
		loadBanner(activity, groupCode, listener, null);
	}

	/**
	 * The banner shown when the user leaves the game; its exit button reports onExit.
	 */
	public void showEndingBanner(Activity activity, final NPEndingBannerListener listener) {
		// The ending group, passed with the ending listener so the exit button shows; the other
		// callbacks are forwarded unchanged.
		loadBanner(activity, ENDING_BANNER_GROUP_CODE, new NPBannerListener() {
			@Override
			public void onBannerClick(Activity activity, String landInfo) {
				listener.onBannerClick(activity, landInfo);
			}

			@Override
			public void onFailed(NXToyResult result) {
				listener.onFailed(result);
			}

			@Override
			public void onDismissBanner() {
				listener.onDismissBanner();
			}
		}, listener);
	}

	/**
	 * Shows the group's first banner; no banner or an error goes to onFailed.
	 */
	private void loadBanner(final Activity activity, final int groupCode, final NPBannerListener listener, final NPEndingBannerListener endingListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The server returns the banners of this group.
		params.put("groupCode", groupCode);
		sendRequest(NXToyRequestType.GetBannerList, params, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				// Failures and the dialog are both handled on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<NXToyBannerListResult.Banner> banners = ((NXToyBannerListResult) result).result.banners;
						if (result.errorCode != 0) {
							listener.onFailed(result);
						} else if (banners == null || banners.isEmpty()) {
							// An empty or missing list fails with CODE_NO_BANNER, keeping the
							// request's tag.
							listener.onFailed(new NXToyResult(CODE_NO_BANNER, "no banner", "no banner in group " + groupCode, result.requestTag));
						} else {
							// Only the first banner of the list is shown.
							showBannerDialog(activity, banners.get(0), listener, endingListener);
						}
					}
				});
			}
		});
	}

	private void showBannerDialog(final Activity activity, final NXToyBannerListResult.Banner banner, final NPBannerListener listener, final NPEndingBannerListener endingListener) {
		final Dialog dialog = new Dialog(activity);
		// Requested before setContentView, as the platform requires for window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.banner);
		TextView content = (TextView) dialog.findViewById(R.id.banner_content);
		content.setText(banner.title);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// dismiss, not cancel, so a click does not also report onDismissBanner.
				dialog.dismiss();
				listener.onBannerClick(activity, banner.landInfo);
			}
		});
		dialog.findViewById(R.id.banner_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel triggers the cancel listener below, as the back key does, so both report
				// onDismissBanner.
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onDismissBanner();
			}
		});
		if (endingListener != null) {
			// The exit button shows only for the ending banner; it dismisses, so onExit comes
			// without onDismissBanner.
			View exitButton = dialog.findViewById(R.id.banner_exit_btn);
			exitButton.setVisibility(View.VISIBLE);
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					endingListener.onExit(activity);
				}
			});
		}
		dialog.show();
	}

	/**
	 * Asks the user to confirm paying itemPrice for itemName; confirm reports 0, cancel
	 * CODE_USER_CANCEL, both tagged SettlementFund.
	 */
	public void showSettlementFund(Activity activity, String itemName, String itemPrice, final NPListener listener) {
		// Both answers carry this tag.
		final int tag = NXToyRequestType.SettlementFund.getCode();
		new AlertDialog.Builder(activity)
				.setTitle(localeManager.getString(R.string.npres_settlement_fund_title))
				.setMessage(String.format(localeManager.getString(R.string.npres_settlement_fund_msg), itemName, itemPrice))
				.setCancelable(false)
				.setPositiveButton(localeManager.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						listener.onResult(new NXToyResult(0, "", "", tag));
					}
				})
				.setNegativeButton(localeManager.getString(R.string.npres_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						listener.onResult(new NXToyResult(CODE_USER_CANCEL, "user cancel", "user cancel", tag));
					}
				})
				.show();
	}

	// Push

	/**
	 * Registers with the push service off the UI thread and sends the registration id to the
	 * account server.
	 */
	public void gcmInit(Activity activity, final String senderID) {
		// Taken from the activity on the calling thread before the worker starts.
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					// register blocks until the push service answers, which is why this runs on
					// its own thread.
					params.put("registrationId", gcm.register(senderID));
					// The device id travels with the registration id.
					params.put("deviceId", NPCommonPrefCtl.getInstance(context).getDeviceId());
					sendRequest(NXToyRequestType.RegisterPushToken, params, new NPListener() {
						@Override
						public void onResult(NXToyResult result) {
							// The server's answer is only logged; no caller is told.
							NXLog.debug("push registration sent: " + result);
						}
					});
				} catch (IOException e) {
					// A failed registration is logged and not retried.
					NXLog.error("push registration failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * Fires delaySeconds from now, then every intervalSeconds when repeat is set; a notification
	 * with the same notificationID replaces it. Null data (bad JSON) is dropped.
	 */
	public void dispatchLocalPush(Activity activity, NPNotificationData data) {
		if (data == null) {
			NXLog.error("dispatchLocalPush: no notification data");
			return;
		}
		// The data travels as JSON in the intent, under a request code equal to notificationID.
		PendingIntent operation = localPushIntent(data.notificationID, new Gson().toJson(data));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Wall-clock milliseconds: a delay of 60 fires 60000 ms from now.
		long triggerAt = System.currentTimeMillis() + data.delaySeconds * 1000;
		if (data.repeat) {
			// intervalSeconds becomes milliseconds, e.g. 3600 becomes 3600000.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, data.intervalSeconds * 1000, operation);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
		}
		// The id is saved so cancelAllLocalPush can find the alarm later; adding an id again
		// changes nothing.
		Set<String> ids = localPushIds();
		ids.add(String.valueOf(data.notificationID));
		context.getSharedPreferences(LOCAL_PUSH_PREF_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_LOCAL_PUSH_IDS, ids).commit();
	}

	public void cancelLocalPush(Activity activity, int notificationID) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(localPushIntent(notificationID, null));
		Set<String> ids = localPushIds();
		// Dropped from the saved ids even when no alarm was set for it.
		ids.remove(String.valueOf(notificationID));
		context.getSharedPreferences(LOCAL_PUSH_PREF_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_LOCAL_PUSH_IDS, ids).commit();
	}

	public void cancelAllLocalPush(Activity activity) {
		// localPushIds returns a copy, so cancelLocalPush rewriting the preference inside the loop
		// does not disturb the iteration.
		for (String id : localPushIds()) {
			cancelLocalPush(activity, Integer.parseInt(id));
		}
	}

	/**
	 * One alarm per notificationID: the id is the request code that tells the intents apart.
	 */
	private PendingIntent localPushIntent(int notificationID, String data) {
		Intent intent = new Intent(context, NPLocalPushReceiver.class).putExtra(NPLocalPushReceiver.EXTRA_NOTIFICATION_DATA, data);
		// FLAG_UPDATE_CURRENT gives the existing intent for this id the new data, which is how a
		// repeated notificationID replaces the earlier one.
		return PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The notificationIDs dispatched and not cancelled, a copy to change and save.
	 */
	private Set<String> localPushIds() {
		// Copied because a set from getStringSet must not be changed in place, and a missing key
		// gives an empty set.
		return new HashSet<String>(context.getSharedPreferences(LOCAL_PUSH_PREF_NAME, Context.MODE_PRIVATE).getStringSet(KEY_LOCAL_PUSH_IDS, new HashSet<String>()));
	}

	// Analytics

	public void mapInit(Activity activity, String config, String env) { NPMapWrapper.loggingStart(activity, config, env); }
	/**
	 * These analytics calls forward straight to NPMapWrapper.
	 */
	public void mapSetGlobalDefaultValues(JSONObject defaultValues) { NPMapWrapper.setGlobalDefaultValues(defaultValues); }
	public JSONObject mapGetGlobalDefaultValues() { return NPMapWrapper.getGlobalDefaultValues(); }
	public void mapReportCustomEvent(String eventType, JSONObject fields) { NPMapWrapper.reportCustomEvent(eventType, fields); }
	public void mapSetOptions(boolean loggingEnabled, String logLevel) { NPMapWrapper.setOptions(loggingEnabled, logLevel); }
	public void mapReportRevenueEvent(String productId, String displayPrice, String priceLocale, String receiptId, String storeId, String paymentType, JSONObject optionalParams) { NPMapWrapper.reportRevenueEvent(productId, displayPrice, priceLocale, receiptId, storeId, paymentType, optionalParams); }
	public String mapGetNexonDeviceId() { return NPMapWrapper.getNexonDeviceId(); }

	// Billing

	/**
	 * The engine's ids come from a raw JSON list: numbers arrive as Doubles, and a whole number
	 * is passed on without its ".0". A null list is a parameter error.
	 */
	public void billingRequestProducts(List<String> productIds, final NPListener listener) {
		// Every answer of this call carries this tag.
		final int tag = NXToyRequestType.BillingRequestProducts.getCode();
		if (productIds == null) {
			// A null list fails with a parameter error before the store is touched.
			listener.onResult(billingResult(tag, Error.createError(Constants.ErrorCode.BillingParameterInvalidError)));
			return;
		}
		final List<String> ids = new ArrayList<String>();
		// Iterated as List<?> because the elements can be Doubles at run time despite the declared
		// type.
		for (Object id : (List<?>) productIds) {
			// 1001.0 becomes "1001", 1.5 stays "1.5", text ids pass through, and null entries are
			// skipped.
			if (id instanceof Double && ((Double) id) == Math.rint((Double) id)) {
				ids.add(String.valueOf(((Double) id).longValue()));
			} else if (id != null) {
				ids.add(String.valueOf(id));
			}
		}
		// The product request runs only once the store is initialized.
		withStore(tag, listener, new Runnable() {
			@Override
			public void run() {
				Billing.requestProducts(ids, new Billing.RequestProductsCallback() {
					@Override
					public void onRequestProductsCompleted(List<Product> products, Error error) {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						for (Product product : products) {
							// An ordered map, so each product's keys come out in this order.
							Map<String, Object> item = new LinkedHashMap<String, Object>();
							item.put("productId", product.getProductId());
							item.put("price", product.getPrice());
							item.put("priceAmountMicros", product.getPriceAmountMicros());
							item.put("priceCurrencyCode", product.getPriceCurrencyCode());
							item.put("title", product.getTitle());
							item.put("description", product.getDescription());
							list.add(item);
						}
						// A null error gives a result without error fields; the product list is
						// attached in either case.
						NXToyMapResult result = billingResult(tag, error);
						result.result.put("products", list);
						listener.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * The payer is the logged-in user (npsn); the info's userId only stands in when there is no
	 * session. meta and servicePayload are JSON text. A null info, as a parse failure leaves it,
	 * is a parameter error.
	 */
	public void billingPayment(final NXPPaymentInfo paymentInfo, final Activity activity, final NPListener listener) {
		final int tag = NXToyRequestType.BillingPayment.getCode();
		if (paymentInfo == null) {
			listener.onResult(billingResult(tag, Error.createError(Constants.ErrorCode.BillingParameterInvalidError)));
			return;
		}
		final PaymentInfo info;
		try {
			// The signed-in npsn is the payer; the info's userId is used only when billingUserId
			// gives null.
			String npsn = billingUserId();
			// meta and servicePayload go through billingJson: empty becomes null and text that is
			// not a JSON object throws, which is reported as a parameter error.
			info = new PaymentInfo().setProductId(paymentInfo.productId).setItemId(paymentInfo.itemId)
					.setCharacterId(paymentInfo.characterId).setUserId(npsn != null ? npsn : paymentInfo.userId)
					.setMeta(billingJson(paymentInfo.meta)).setServicePayload(billingJson(paymentInfo.servicePayload));
		} catch (JSONException e) {
			NXLog.error("billingPayment: " + e);
			// The parse error's message goes along as the error detail.
			listener.onResult(billingResult(tag, Error.createError(Constants.ErrorCode.BillingParameterInvalidError, e.getMessage())));
			return;
		}
		withStore(tag, listener, new Runnable() {
			@Override
			public void run() {
				// The payment flow runs with the given activity.
				Billing.requestPayment(info, activity, new Billing.RequestPaymentCallback() {
					@Override
					public void onRequestPaymentCompleted(Transaction transaction) {
						// The transaction's own error, if any, becomes the result's error fields.
						listener.onResult(transactionResult(tag, transaction));
					}
				});
			}
		});
	}

	/**
	 * An empty token has nothing to finish and succeeds with an empty result.
	 */
	public void billingFinish(final String stampToken, final NPListener listener) {
		final int tag = NXToyRequestType.BillingFinish.getCode();
		// The store is initialized before finishing, even for an empty token.
		withStore(tag, listener, new Runnable() {
			@Override
			public void run() {
				Billing.finish(stampToken, new Billing.FinishCallback() {
					@Override
					public void onFinished(Transaction transaction) {
						// A null transaction is answered as a result with no error and an empty
						// map.
						listener.onResult(transaction == null ? billingResult(tag, null) : transactionResult(tag, transaction));
					}
				});
			}
		});
	}

	/**
	 * Restores the logged-in user's uncompensated purchases; each transaction of the result
	 * carries its own error.
	 */
	public void billingRestore(final NPListener listener) {
		final int tag = NXToyRequestType.BillingRestore.getCode();
		// Restoring needs a signed-in npsn; with none it fails before the store is touched.
		final String userId = billingUserId();
		if (userId == null) {
			// Fails with StoreUserSettingError tagged BillingRestore.
			listener.onResult(billingResult(tag, Error.createError(Constants.ErrorCode.StoreUserSettingError)));
			return;
		}
		withStore(tag, listener, new Runnable() {
			@Override
			public void run() {
				Billing.restore(userId, new Billing.RestoreCallback() {
					@Override
					public void onRestored(List<Transaction> transactions) {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						for (Transaction transaction : transactions) {
							Map<String, Object> item = transactionMap(transaction);
							// 0 and null text when a transaction has no error.
							item.put("errorCode", transaction.getError() == null ? 0 : transaction.getError().getCode());
							item.put("errorText", transaction.getError() == null ? null : transaction.getError().getMessage());
							list.add(item);
						}
						// The overall result carries no error; each transaction reports its own.
						NXToyMapResult result = billingResult(tag, null);
						result.result.put("transactions", list);
						listener.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * Runs job once the store is initialized; NexonStore.initialize answers at once when it
	 * already is. A failed initialize, or a store set up wrongly, becomes the error result.
	 */
	private void withStore(final int tag, final NPListener listener, final Runnable job) {
		try {
			// initialize can answer through the callback or throw; both paths answer the listener.
			NexonStore.initialize(context, new NexonStore.InitializeCallback() {
				@Override
				public void onInitialized(NexonStore.Error error) {
					if (error != null) {
						// The store's error code, message and description become the result,
						// tagged with the job's tag.
						listener.onResult(new NXToyResult(error.code, error.message, error.description, tag));
					} else {
						job.run();
					}
				}
			});
		} catch (NexonStoreException e) {
			NXLog.error("NexonStore.initialize: " + e);
			// Thrown failures become StoreInitializeFailError with the exception's message.
			listener.onResult(billingResult(tag, Error.createError(Constants.ErrorCode.StoreInitializeFailError, e.getMessage())));
		}
	}

	/** The npsn of the logged-in user, or null without one. */
	private String billingUserId() {
		// An npsn of 0 means no session, which gives null.
		long npsn = NXToySessionManager.getInstance(context).getSession().getNpsn();
		return npsn == 0 ? null : String.valueOf(npsn);
	}

	private static JSONObject billingJson(String text) throws JSONException {
		// null or "" gives null; other text must be a JSON object, e.g. "{" throws JSONException.
		return text == null || text.length() == 0 ? null : new JSONObject(text);
	}

	/**
	 * With a null error only the tag and an empty map are set.
	 */
	private static NXToyMapResult billingResult(int tag, Error error) {
		NXToyMapResult result = new NXToyMapResult();
		result.requestTag = tag;
		if (error != null) {
			result.errorCode = error.getCode();
			result.errorText = error.getMessage();
			result.errorDetail = error.getDescription();
		}
		// Always a fresh map, so callers can add products or transactions to it.
		result.result = new LinkedHashMap<String, Object>();
		return result;
	}

	private static NXToyMapResult transactionResult(int tag, Transaction transaction) {
		// A transaction without an error gives a result without error fields.
		NXToyMapResult result = billingResult(tag, transaction.getError());
		result.result.putAll(transactionMap(transaction));
		return result;
	}

	private static Map<String, Object> transactionMap(Transaction transaction) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("stampToken", transaction.getStampToken());
		item.put("stampId", transaction.getStampId());
		item.put("productId", transaction.getProductId());
		// The state goes out as its enum name.
		item.put("state", transaction.getState().name());
		return item;
	}

	// Game services, social-network events and sharing, capture, ad id, promotions

	public static final int ERROR_GAME_NOT_SIGNED_IN = 1190;
	/**
	 * Reported for any other failure of serviceCall, and for failed captures and ad-id lookups.
	 */
	public static final int ERROR_SERVICE_FAILED = 1191;
	/**
	 * Reported by getPromotion and showPromotion when a placement has nothing to offer.
	 */
	public static final int ERROR_NO_PROMOTION = 1192;

	public void connectGamePlatform(Activity activity, NPListener listener) {
		Map<String, Object> player = new HashMap<String, Object>();
		// signIn is called directly, not through serviceCall, and its player id is reported with
		// code 0.
		player.put("playerId", GameServices.signIn());
		sendResult(listener, NXToyRequestType.ConnectGamePlatform, 0, null, player);
	}

	public void disconnectGamePlatform(Activity activity, NPListener listener) {
		// Signs out and reports 0, the same as logoutGamePlatform under a different tag.
		GameServices.signOut();
		sendResult(listener, NXToyRequestType.DisconnectGamePlatform, 0, null, null);
	}

	public void logoutGamePlatform(NPListener listener) {
		GameServices.signOut();
		sendResult(listener, NXToyRequestType.LogoutGamePlatform, 0, null, null);
	}

	public boolean isEnableGamePlatform() {
		return GameServices.isSignedIn();
	}

	public void showAchievement(final Activity activity, NPListener listener) {
		// The call returns null, so the result map is null.
		serviceCall(listener, NXToyRequestType.ShowAchievement, new Callable<Object>() {
			public Object call() {
				GameServices.showAchievements(activity);
				return null;
			}
		});
	}

	public void setStepsAchievement(Activity activity, String achievementID, int steps) {
		// Passes a null listener: the result is dropped and a failure only logged. The other
		// non-immediate calls do the same.
		setStepsAchievementImmediate(activity, achievementID, steps, null);
	}

	public void unlockAchievement(Activity activity, String achievementID) {
		unlockAchievementImmediate(activity, achievementID, null);
	}

	public void incrementAchievement(Activity activity, String achievementID, int increment) {
		incrementAchievementImmediate(activity, achievementID, increment, null);
	}

	public void incrementAchievementImmediate(Activity activity, final String achievementID, final int increment, NPListener listener) {
		serviceCall(listener, NXToyRequestType.IncrementAchievementImmediate, new Callable<Object>() {
			public Object call() {
				// The returned flag is reported as "unlocked".
				return achievementState(achievementID, GameServices.increment(achievementID, increment));
			}
		});
	}

	public void unlockAchievementImmediate(Activity activity, final String achievementID, NPListener listener) {
		serviceCall(listener, NXToyRequestType.UnlockAchievementImmediate, new Callable<Object>() {
			public Object call() {
				GameServices.unlock(achievementID);
				// Reported as unlocked once unlock returns without throwing.
				return achievementState(achievementID, true);
			}
		});
	}

	public void setStepsAchievementImmediate(Activity activity, final String achievementID, final int steps, NPListener listener) {
		serviceCall(listener, NXToyRequestType.SetStepsAchievementImmediate, new Callable<Object>() {
			public Object call() {
				return achievementState(achievementID, GameServices.setSteps(achievementID, steps));
			}
		});
	}

	/**
	 * The services keep no cache here, so every load is a reload.
	 */
	public void loadAchievementData(Activity activity, boolean forceReload, NPListener listener) {
		serviceCall(listener, NXToyRequestType.LoadAchievementData, new Callable<Object>() {
			public Object call() {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("achievements", GameServices.loadAchievements());
				return data;
			}
		});
	}

	public void showAllLeaderBoard(Activity activity, NPListener listener) {
		// A null board id shows every leaderboard under the ShowAllLeaderBoard tag.
		showLeaderBoard(activity, null, NXToyRequestType.ShowAllLeaderBoard, listener);
	}

	public void showLeaderBoard(Activity activity, String leaderBoardID, NPListener listener) {
		showLeaderBoard(activity, leaderBoardID, NXToyRequestType.ShowLeaderBoard, listener);
	}

	public void submitScore(Activity activity, String leaderBoardID, long score) {
		submitScoreImmediate(activity, leaderBoardID, score, null);
	}

	public void submitScoreImmediate(Activity activity, final String leaderBoardID, final long score, NPListener listener) {
		serviceCall(listener, NXToyRequestType.SubmitScoreImmediate, new Callable<Object>() {
			public Object call() {
				GameServices.submitScore(leaderBoardID, score);
				Map<String, Object> submitted = new HashMap<String, Object>();
				submitted.put("leaderBoardID", leaderBoardID);
				// The submitted id and score are echoed back as the result.
				submitted.put("score", score);
				return submitted;
			}
		});
	}

	/**
	 * With no score of the player's in the span the result holds no "score".
	 */
	public void loadCurrentPlayerLeaderboardScore(Activity activity, final String leaderBoardID, final int span, final int leaderboardCollection, NPListener listener) {
		serviceCall(listener, NXToyRequestType.LoadCurrentPlayerLeaderboardScore, new Callable<Object>() {
			public Object call() {
				Map<String, Object> loaded = new HashMap<String, Object>();
				loaded.put("leaderBoardID", leaderBoardID);
				loaded.put("span", span);
				loaded.put("leaderboardCollection", leaderboardCollection);
				// The player's score is stored under "score" beside the query's own values.
				loaded.put("score", GameServices.loadPlayerScore(leaderBoardID, span, leaderboardCollection));
				return loaded;
			}
		});
	}

	public void getPlayerStats(boolean forceReload, NPListener listener) {
		serviceCall(listener, NXToyRequestType.GetPlayerStats, new Callable<Object>() {
			public Object call() {
				// The stats object goes through serviceCall's cast to Map to become the result.
				return GameServices.loadPlayerStats();
			}
		});
	}

	public void fbActivateApp() {
		// Uses the application context, not an Activity.
		AppEventsLogger.activateApp(context);
	}

	public void fbDeactivateApp() {
		AppEventsLogger.deactivateApp(context);
	}

	public void fbLogPurchase(double purchaseAmount, String currency, String jsonParams) {
		try {
			// BigDecimal.valueOf uses the double's string form, so 0.99 stays 0.99; an unknown
			// currency code such as "XYZ" throws and is only logged.
			AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency), toBundle(jsonParams));
		} catch (Exception e) {
			NXLog.error("fbLogPurchase " + e);
		}
	}

	public void fbLogEvent(String eventName) {
		// Logged with no parameters.
		AppEventsLogger.newLogger(context).logEvent(eventName, null);
	}

	public void fbLogEvent(String eventName, double valueToSum) {
		// valueToSum is logged as the event's value to sum.
		AppEventsLogger.newLogger(context).logEvent(eventName, valueToSum, null);
	}

	public void fbLogEvent(String eventName, String jsonParams) {
		AppEventsLogger.newLogger(context).logEvent(eventName, toBundle(jsonParams));
	}

	public void fbLogEvent(String eventName, double valueToSum, String jsonParams) {
		AppEventsLogger.newLogger(context).logEvent(eventName, valueToSum, toBundle(jsonParams));
	}

	public void fbShare(Activity activity, final String title, final String description, final String contentUrl, final String imageUrl, NPListener listener) {
		serviceCall(listener, NXToyRequestType.FbShare, new Callable<Object>() {
			public Object call() {
				Map<String, Object> shared = new HashMap<String, Object>();
				// The post id the share service returned goes out as "postId".
				shared.put("postId", ShareService.share(title, description, contentUrl, imageUrl));
				return shared;
			}
		});
	}

	public void fbAppInvite(Activity activity, final String appLinkUrl, final String previewImageUrl, NPListener listener) {
		serviceCall(listener, NXToyRequestType.FbAppInvite, new Callable<Object>() {
			public Object call() {
				ShareService.invite(appLinkUrl, previewImageUrl);
				Map<String, Object> invited = new HashMap<String, Object>();
				// didComplete is true whenever invite returns without throwing.
				invited.put("didComplete", true);
				return invited;
			}
		});
	}

	/**
	 * An install that came by no link has a result without "targetUri".
	 */
	public void fbFetchDeferredAppLink(Activity activity, NPListener listener) {
		Map<String, Object> appLink = new HashMap<String, Object>();
		// The target is sent even when null.
		appLink.put("targetUri", ShareService.fetchDeferredAppLink());
		sendResult(listener, NXToyRequestType.FbFetchDeferredAppLink, 0, null, appLink);
	}

	public void commonShare(Activity activity, String title, String content, String url) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		// A non-empty url goes on its own line after the content: "content\nurl".
		send.putExtra(Intent.EXTRA_TEXT, url == null || url.length() == 0 ? content : content + "\n" + url);
		// The chooser is titled with the same title as the subject.
		activity.startActivity(Intent.createChooser(send, title));
	}

	/**
	 * Draws the window on the UI thread, then writes the PNG to the cache folder off it.
	 */
	public void screenCapture(Activity activity, final NPListener listener) {
		final Bitmap bitmap;
		try {
			View decor = activity.getWindow().getDecorView();
			// A view not yet laid out has zero size, and createBitmap throws for that, which is
			// reported as ERROR_SERVICE_FAILED.
			bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// Drawn on the calling thread, which the view's drawing needs.
			decor.draw(new Canvas(bitmap));
		} catch (Exception e) {
			sendResult(listener, NXToyRequestType.ScreenCapture, ERROR_SERVICE_FAILED, e.toString(), null);
			return;
		}
		// Named by the current time in milliseconds, in the app's cache folder.
		final File file = new File(activity.getCacheDir(), "capture_" + System.currentTimeMillis() + ".png");
		new Thread(new Runnable() {
			public void run() {
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// PNG is lossless, so the quality of 100 does not change the output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						// Closed in finally so a failed compress still releases the file.
						out.close();
					}
					Map<String, Object> captured = new HashMap<String, Object>();
					captured.put("path", file.getAbsolutePath());
					// The listener is answered on this worker thread, not the UI thread.
					sendResult(listener, NXToyRequestType.ScreenCapture, 0, null, captured);
				} catch (IOException e) {
					sendResult(listener, NXToyRequestType.ScreenCapture, ERROR_SERVICE_FAILED, e.toString(), null);
				}
			}
		}).start();
	}

	public void getAdvertisingId(final NPListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The ad id lookup blocks and may not run on the main thread, hence the
					// worker.
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					Map<String, Object> adId = new HashMap<String, Object>();
					adId.put("advertisingId", info.getId());
					adId.put("isLimitAdTrackingEnabled", info.isLimitAdTrackingEnabled());
					sendResult(listener, NXToyRequestType.GetAdvertisingId, 0, null, adId);
				} catch (Exception e) {
					// Any failure, including a missing play services library, becomes
					// ERROR_SERVICE_FAILED.
					sendResult(listener, NXToyRequestType.GetAdvertisingId, ERROR_SERVICE_FAILED, e.toString(), null);
				}
			}
		}).start();
	}

	public void getPromotion(Activity activity, String placementId, NPListener listener) {
		// No promotion for the placement gives ERROR_NO_PROMOTION with a null map.
		Map<String, Object> promotion = PromotionService.getPromotion(placementId);
		sendResult(listener, NXToyRequestType.GetPromotion, promotion == null ? ERROR_NO_PROMOTION : 0,
				promotion == null ? "no promotion for " + placementId : null, promotion);
	}

	public void showPromotion(Activity activity, String placementId, NPListener listener) {
		boolean shown = PromotionService.showPromotion(activity, placementId);
		// The placement's promotion map is attached whether or not it was shown.
		sendResult(listener, NXToyRequestType.ShowPromotion, shown ? 0 : ERROR_NO_PROMOTION,
				shown ? null : "no promotion for " + placementId, PromotionService.getPromotion(placementId));
	}

	private void showLeaderBoard(final Activity activity, final String leaderBoardID, NXToyRequestType type, NPListener listener) {
		serviceCall(listener, type, new Callable<Object>() {
			public Object call() {
				// A null board id goes to the service as null.
				GameServices.showLeaderboard(activity, leaderBoardID);
				return null;
			}
		});
	}

	private static Map<String, Object> achievementState(String achievementID, boolean unlocked) {
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("achievementID", achievementID);
		state.put("unlocked", unlocked);
		return state;
	}

	/**
	 * Runs one call to an outside service and reports what it returned (a Map, or nothing), or its
	 * failure: a signed-out player's is ERROR_GAME_NOT_SIGNED_IN. A null listener (the calls that
	 * answer nothing) only logs a failure.
	 */
	private void serviceCall(NPListener listener, NXToyRequestType type, Callable<Object> call) {
		try {
			// A null return gives a null result map; a value that is not a Map throws
			// ClassCastException, which is reported as ERROR_SERVICE_FAILED.
			sendResult(listener, type, 0, null, (Map) call.call());
		} catch (IllegalStateException e) {
			// IllegalStateException is taken as the player not being signed in to the game
			// services.
			sendResult(listener, type, ERROR_GAME_NOT_SIGNED_IN, e.getMessage(), null);
		} catch (Exception e) {
			sendResult(listener, type, ERROR_SERVICE_FAILED, e.getMessage(), null);
		}
	}

	private static void sendResult(NPListener listener, NXToyRequestType type, int errorCode, String errorText, Map result) {
		if (errorCode != 0) {
			// Errors are logged whether or not anyone listens.
			NXLog.error(type + " " + errorText);
		}
		// With a null listener nothing else happens.
		if (listener != null) {
			NXToyMapResult mapResult = new NXToyMapResult();
			mapResult.requestTag = type.getCode();
			mapResult.errorCode = errorCode;
			mapResult.errorText = errorText;
			mapResult.result = result;
			listener.onResult(mapResult);
		}
	}

	/**
	 * A JSON object's members as event parameters: numbers stay numbers, the rest become text. Bad
	 * JSON gives no parameters.
	 */
	private static Bundle toBundle(String jsonParams) {
		Bundle bundle = new Bundle();
		if (jsonParams == null || jsonParams.length() == 0) {
			return bundle;
		}
		try {
			JSONObject json = new JSONObject(jsonParams);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// {"level":3,"score":1.5,"vip":true} gives level as long 3, score as double 1.5
				// and vip as the text "true".
				if (value instanceof Integer || value instanceof Long) {
					bundle.putLong(key, ((Number) value).longValue());
				} else if (value instanceof Number) {
					bundle.putDouble(key, ((Number) value).doubleValue());
				} else {
					bundle.putString(key, String.valueOf(value));
				}
			}
		} catch (JSONException e) {
			NXLog.error("event parameters " + e);
		}
		return bundle;
	}
}
