package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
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
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyServiceInfoResult;
import kr.co.callalin.toy.api.result.NXToyTermsListResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONObject;

/**
 * The account SDK's hub: one instance, made by the first getInstance with an Activity or Context,
 * through which the bridge and the SDK's dialogs reach every job.
 */
public class NPAccount {
	public static final int LOGIN_TYPE_GUEST = 9999;
	public static final int CODE_USER_CANCEL = 90201;
	public static final int CODE_NOT_SUPPORTED_LOGIN_TYPE = 90001;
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
	private static final String SERVER_URL_KEY = "NPAccountServerURL";

	private static NPAccount instance;

	public String serviceID;

	private Context context;
	private final NXToyLocaleManager localeManager;
	private NPOptions options = new NPOptions();
	private NPWork work;
	private boolean global;
	private List<Integer> membershipList;

	private NPAccount(Context context) {
		this.context = context.getApplicationContext();
		this.localeManager = NXToyLocaleManager.getInstance(this.context);
		this.work = new NPWork(this.context);
		NPCommonPrefCtl.getInstance(this.context);
		loadServerURL();
	}

	/**
	 * The account server's address comes from the manifest's NPAccountServerURL meta-data.
	 */
	private void loadServerURL() {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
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
		account.serviceID = serviceID;
		return account;
	}

	public void setOptions(NPOptions options) {
		if (options != null) {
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
		NXToyRequest request = NXToyRequestUtil.create(NXToyRequestType.GetServiceInfo, getSessionManager());
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode != 0) {
					listener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail, NXToyRequestType.EnterToy.getCode()));
					return;
				}
				keepServiceInfo((NXToyServiceInfoResult) result);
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
							getSessionManager().save();
						}
						listener.onResult(new NXToyResult(tokenResult.errorCode, tokenResult.errorText, tokenResult.errorDetail, NXToyRequestType.EnterToy.getCode()));
					}
				});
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
					keepServiceInfo((NXToyServiceInfoResult) result);
				}
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	private void keepServiceInfo(NXToyServiceInfoResult serviceInfo) {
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
		return getSessionManager().getSession().getType();
	}

	/**
	 * 0 opens the login selection screen; 9999 signs in as this device's guest.
	 */
	public void login(final Activity activity, int loginType, final NPListener listener) {
		if (loginType == 0) {
			if (membershipList != null) {
				showLoginSelect(activity, listener);
				return;
			}
			getServiceInfo(new NPListener() {
				@Override
				public void onResult(final NXToyResult result) {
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
			loginToServer(loginType, NPCommonPrefCtl.getInstance(context).getDeviceId(), null, listener);
		} else {
			listener.onResult(new NXToyResult(CODE_NOT_SUPPORTED_LOGIN_TYPE, "not supported login type", "login type " + loginType, NXToyRequestType.Login.getCode()));
		}
	}

	private void showLoginSelect(final Activity activity, final NPListener listener) {
		final Dialog dialog = new Dialog(activity, R.style.ToyDialogTheme);
		dialog.setContentView(R.layout.np_login_select);
		NPLoginSelectView loginSelectView = (NPLoginSelectView) dialog.findViewById(R.id.login_select_view);
		loginSelectView.setMembershipList(membershipList);
		loginSelectView.setOnLoginButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				login(activity, (Integer) view.getTag(), listener);
			}
		});
		loginSelectView.setOnCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				listener.onResult(new NXToyResult(CODE_USER_CANCEL, "user cancel", "user cancel", NXToyRequestType.Login.getCode()));
			}
		});
		dialog.show();
	}

	/**
	 * Exchanges a sign-in for an account session, which is saved.
	 */
	private void loginToServer(int loginType, String id, String token, final NPListener listener) {
		final NXToySessionManager sessionManager = getSessionManager();
		NXToyLoginRequest request = (NXToyLoginRequest) NXToyRequestUtil.create(NXToyRequestType.Login, sessionManager);
		request.set(loginType, id, token);
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode == 0) {
					sessionManager.save();
				}
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	public void logout(final NPListener listener) {
		sendRequest(NXToyRequestType.Logout, null, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode == 0) {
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
		params.put("kind", kind);
		sendRequest(NXToyRequestType.GetPolicy, params, listener);
	}

	public void validatePolicy(int code, HashMap<String, Object> params, NPListener listener) {
		Map<String, Object> request = new HashMap<String, Object>(params);
		request.put("code", code);
		sendRequest(NXToyRequestType.ValidatePolicy, request, listener);
	}

	public void agree(Activity activity, List<NXToyTerm> terms, NPListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("terms", terms);
		sendRequest(NXToyRequestType.AgreeTerms, params, listener);
	}

	/**
	 * Sends a request of the session through the work queue; its result goes to the listener.
	 */
	private void sendRequest(NXToyRequestType type, Map<String, Object> params, final NPListener listener) {
		NXToyRequest request = NXToyRequestUtil.create(type, getSessionManager());
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				request.put(param.getKey(), param.getValue());
			}
		}
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				listener.onResult(result);
			}
		});
		work.run(request);
	}

	private NXToySessionManager getSessionManager() {
		return NXToySessionManager.getInstance(context);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, NPListener listener) {
	}

	// Login plugins and social networks

	public void getSnsTokenList(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void snsConnect(Activity activity, int snsType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void snsDisconnect(Activity activity, int snsType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getSnsUserInfo(int snsType, Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getSnsConnectionStatus(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getFriends(int snsType, int nextPage, String filterType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Web, board and terms dialogs, permissions

	public void showNotice(Activity activity, NPCloseListener listener) {
		NPNoticeDialog dialog = NPNoticeDialog.newInstance();
		dialog.setCloseListener(listener);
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
		String jsonParams = params == null ? null : new Gson().toJson(params);
		if (global) {
			NPCSDialog.newInstance(jsonParams).show(activity.getFragmentManager(), NPCSDialog.TAG);
		} else {
			String url = NXToyRequestType.getPageServerURL() + "/ncs?client_id=" + NPCommonPrefCtl.getInstance(context).getServiceClientId();
			NPNCSDialog.newInstance(localeManager.getString(R.string.npres_help_center), url, jsonParams).show(activity.getFragmentManager(), NPNCSDialog.TAG);
		}
	}

	/**
	 * With postData the page is asked for by a POST of it.
	 */
	public void showWeb(Activity activity, String title, String url, String postData) {
		NPWebDialogTitleBar dialog = NPWebDialogTitleBar.newInstance(title, url);
		dialog.getArguments().putString(NPWebDialogTitleBar.KEY_POST_DATA, postData);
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
		String url = NXToyRequestType.getPageServerURL() + "/gameinfo?client_id=" + commonPrefCtl.getServiceClientId();
		NPWebDialogTitleBar.newInstance(commonPrefCtl.getServiceTitle(), url).show(activity.getFragmentManager(), "NPWebDialogTitleBar");
	}

	public void showTermsOfAgree(Activity activity, NPListener listener) {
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
				if (result.errorCode != 0) {
					NXLog.error("showTermsList " + result);
					return;
				}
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
		NXRuntimePermissionManager.getInstance().requestPermissions(activity, permissions, requestCode, rationale, new NXRuntimePermissionListener() {
			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults) {
				listener.onResult(requestCode, permissions, grantResults);
			}
		});
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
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
		int orientation = activity.getResources().getConfiguration().orientation;
		dialog.setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.plate_landscape : R.layout.plate_portrait);
		String title = params == null ? null : params.get("title");
		((TextView) dialog.findViewById(R.id.title)).setText(title != null ? title : localeManager.getString(R.string.npres_plate_title));
		dialog.findViewById(R.id.backBtn).setVisibility(View.GONE);
		dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		final List<Integer> rows = new ArrayList<Integer>();
		ArrayList<String> itemList = new ArrayList<String>();
		for (int row = 0; row < PLATE_ROWS.length; row++) {
			if (group == 0 || (group & (1 << row)) != 0) {
				rows.add(row);
				itemList.add(localeManager.getString(PLATE_ROWS[row]));
			}
		}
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
				int row = rows.get(position);
				String rowTitle = localeManager.getString(PLATE_ROWS[row]);
				switch (row) {
					case 0:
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
						NPForumDialog.newInstance(-1).show(activity.getFragmentManager(), NPForumDialog.TAG);
						break;
				}
			}
		});
		adapter.setBackground(Color.BLACK);
		adapter.showItem(orientation);
		dialog.show();
	}

	public void showPushNSmsSetting(Activity activity, NPListener listener) {
		NPPushSettingDialog dialog = NPPushSettingDialog.newInstance(null, null, null);
		dialog.setResultListener(listener);
		dialog.show(activity.getFragmentManager(), NPPushSettingDialog.TAG);
	}

	/**
	 * Shows a new migration token for the user to enter on another device; a token the server
	 * refuses is reported as a DataBackup result.
	 */
	public void showDataBackup(final Activity activity, final NPListener listener) {
		sendRequest(NXToyRequestType.CreateMGToken, null, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				if (result.errorCode != 0) {
					result.requestTag = NXToyRequestType.DataBackup.getCode();
					listener.onResult(result);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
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
		new NPAccountMenuLinkDialog(activity, listener).show();
	}

	public void showBanner(Activity activity, int groupCode, NPBannerListener listener) {
		loadBanner(activity, groupCode, listener, null);
	}

	/**
	 * The banner shown when the user leaves the game; its exit button reports onExit.
	 */
	public void showEndingBanner(Activity activity, final NPEndingBannerListener listener) {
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
		params.put("groupCode", groupCode);
		sendRequest(NXToyRequestType.GetBannerList, params, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<NXToyBannerListResult.Banner> banners = ((NXToyBannerListResult) result).result.banners;
						if (result.errorCode != 0) {
							listener.onFailed(result);
						} else if (banners == null || banners.isEmpty()) {
							listener.onFailed(new NXToyResult(CODE_NO_BANNER, "no banner", "no banner in group " + groupCode, result.requestTag));
						} else {
							showBannerDialog(activity, banners.get(0), listener, endingListener);
						}
					}
				});
			}
		});
	}

	private void showBannerDialog(final Activity activity, final NXToyBannerListResult.Banner banner, final NPBannerListener listener, final NPEndingBannerListener endingListener) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.banner);
		TextView content = (TextView) dialog.findViewById(R.id.banner_content);
		content.setText(banner.title);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				listener.onBannerClick(activity, banner.landInfo);
			}
		});
		dialog.findViewById(R.id.banner_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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

	public void gcmInit(Activity activity, String senderID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void dispatchLocalPush(Activity activity, NPNotificationData data) { throw new UnsupportedOperationException("not yet implemented"); }
	public void cancelLocalPush(Activity activity, int notificationID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void cancelAllLocalPush(Activity activity) { throw new UnsupportedOperationException("not yet implemented"); }

	// Analytics

	public void mapInit(Activity activity, String config, String env) { throw new UnsupportedOperationException("not yet implemented"); }
	public void mapSetGlobalDefaultValues(JSONObject defaultValues) { throw new UnsupportedOperationException("not yet implemented"); }
	public JSONObject mapGetGlobalDefaultValues() { throw new UnsupportedOperationException("not yet implemented"); }
	public void mapReportCustomEvent(String eventType, JSONObject fields) { throw new UnsupportedOperationException("not yet implemented"); }
	public void mapSetOptions(boolean loggingEnabled, String logLevel) { throw new UnsupportedOperationException("not yet implemented"); }
	public void mapReportRevenueEvent(String productId, String displayPrice, String priceLocale, String receiptId, String storeId, String paymentType, JSONObject optionalParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public String mapGetNexonDeviceId() { throw new UnsupportedOperationException("not yet implemented"); }

	// Billing

	public void billingRequestProducts(List<String> productIds, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingPayment(NXPPaymentInfo paymentInfo, Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingFinish(String stampToken, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingRestore(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Game services, social-network events and sharing, capture, ad id, promotions

	public void connectGamePlatform(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void disconnectGamePlatform(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void logoutGamePlatform(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public boolean isEnableGamePlatform() { throw new UnsupportedOperationException("not yet implemented"); }
	public void showAchievement(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void setStepsAchievement(Activity activity, String achievementID, int steps) { throw new UnsupportedOperationException("not yet implemented"); }
	public void unlockAchievement(Activity activity, String achievementID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void incrementAchievement(Activity activity, String achievementID, int increment) { throw new UnsupportedOperationException("not yet implemented"); }
	public void incrementAchievementImmediate(Activity activity, String achievementID, int increment, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void unlockAchievementImmediate(Activity activity, String achievementID, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void setStepsAchievementImmediate(Activity activity, String achievementID, int steps, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void loadAchievementData(Activity activity, boolean forceReload, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showAllLeaderBoard(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showLeaderBoard(Activity activity, String leaderBoardID, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void submitScore(Activity activity, String leaderBoardID, long score) { throw new UnsupportedOperationException("not yet implemented"); }
	public void submitScoreImmediate(Activity activity, String leaderBoardID, long score, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void loadCurrentPlayerLeaderboardScore(Activity activity, String leaderBoardID, int span, int leaderboardCollection, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getPlayerStats(boolean forceReload, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbActivateApp() { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbDeactivateApp() { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogPurchase(double purchaseAmount, String currency, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, double valueToSum) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, double valueToSum, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbShare(Activity activity, String title, String description, String contentUrl, String imageUrl, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbAppInvite(Activity activity, String appLinkUrl, String previewImageUrl, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbFetchDeferredAppLink(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void commonShare(Activity activity, String title, String content, String url) { throw new UnsupportedOperationException("not yet implemented"); }
	public void screenCapture(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getAdvertisingId(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getPromotion(Activity activity, String placementId, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showPromotion(Activity activity, String placementId, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
}
