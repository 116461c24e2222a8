/*
 * Bridges a native game layer to the NPAccount SDK through static methods, most of which queue one
 * SDK call on the UI thread and report its outcome through a single shared result listener. The
 * stored Activity, held weakly, and an optional service ID decide which NPAccount instance each
 * call gets. Either init or setActivity must run before any other method, because the Activity
 * reference is dereferenced without a null check. Parameters that arrive as JSON strings are
 * parsed with Gson, JSONObject or NXJsonUtil inside the queued task. Each result that reaches the
 * shared listener is serialized to JSON and handed, on the UI thread, to the native onResult
 * method with its request tag and error code, while a few getters and setters run synchronously on
 * the caller's thread.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.npaccount.billing.NXPPaymentInfo;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.setting.NPOptions;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyBannerClickResult;
import kr.co.callalin.toy.api.result.NXToyCloseResult;
import kr.co.callalin.toy.api.result.NXToyMapResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyRuntimePermissionResultExt;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONObject;

public class NPAForUnreal {
    /**
     * Held weakly so this static field does not keep a finished Activity alive. Once the Activity
     * is collected, get() returns null, and runOnUiThread then falls back to the main looper.
     */
    private static WeakReference<Activity> sActivity;
    /**
     * Shared sink for the SDK results in this class. It logs each result, then hops to the UI
     * thread and passes the request tag, the error code and a Gson JSON dump of the whole result
     * object to the native side. Results built locally below, such as banner clicks, permission
     * outcomes and injected messages, also go through here, so the native side sees one format.
     */
    private static NPListener listener = new NPListener() {
		@Override
		public void onResult(final NXToyResult nxToyResult) {
            NXLog.debug("NPAForUnreal "+nxToyResult.toString());
            // Posting again keeps the native call on the UI thread whichever thread the SDK
            // invokes onResult from.
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    NPAForUnreal.onResult(nxToyResult.requestTag , nxToyResult.errorCode ,new Gson().toJson(nxToyResult));
				}
            });
        }
    };

    /**
     * Null selects the one-argument NPAccount.getInstance overload; any non-null value selects the
     * overload that also takes the ID.
     */
    private static String serviceID = null;

    /**
     * Stores the Activity, then calls npaInstance once so the SDK instance is obtained before any
     * queued task runs. The returned instance is discarded.
     */
    public static void init(Activity activity)
    {
        setActivity(activity);
        NXLog.debug("NPAForUnreal getInstance "+activity);
        npaInstance();
    }

    /**
     * A null argument is only logged and leaves the current reference in place. A new
     * WeakReference is created only when none exists, the old one was cleared, or the Activity
     * differs by equals, so repeated calls with the same Activity keep the existing reference.
     */
    public static void setActivity(Activity activity)
    {
        if(activity==null)
            NXLog.debug("setActivity param(activity) is null");
        else
           if((sActivity == null)||(sActivity.get() == null)
              || (!sActivity.get().equals(activity))) {
                  sActivity = new WeakReference<Activity>(activity);
               }
    }

    /**
     * The overload is picked from the current value on every npaInstance call, so a change takes
     * effect on the next call. An instance obtained earlier while the ID was null came through the
     * one-argument overload.
     */
    public static void setServiceID(String serviceID) {
        NPAForUnreal.serviceID = serviceID;
    }

    /**
     * Requires setActivity or init to have run at least once, since sActivity itself is
     * dereferenced. After the Activity is collected, get() hands null to getInstance.
     */
    public static NPAccount npaInstance() {
        if (serviceID == null) {
            return NPAccount.getInstance(sActivity.get());
        } else {
            return NPAccount.getInstance(sActivity.get(), serviceID);
        }
    }

    /**
     * Has the same precondition as npaInstance, and returns null once the stored Activity has been
     * collected.
     */
    public static Activity getActivity() {
        return sActivity.get();
    }

    /**
     * First refreshes the stored Activity from the one Android passed in. The call then goes to
     * the SDK synchronously on the caller's thread, not through runOnUiThread, with the shared
     * listener attached so the SDK can report the outcome through it.
     */
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        setActivity(activity);
        NXLog.debug("NPAForUnreal onActivityResult activity:" + activity);
        npaInstance().onActivityResult(sActivity.get(), requestCode, resultCode, data, listener);
    }

    /**
     * Calls npaInstance first, so a missing Activity fails here rather than inside the task. With
     * a live Activity, Activity.runOnUiThread runs the task at once if the caller is already on
     * the UI thread. With a collected Activity the task is always posted to the main looper, so it
     * runs later even from the UI thread.
     */
    public static void runOnUiThread(Runnable r) {
        npaInstance();
        Activity activity = getActivity();
        if( activity == null ) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            activity.runOnUiThread(r);
        }
    }

    /**
     * The entry points that take an Activity (enterToy, login, showNotice, getUserInfo,
     * showBanner, pushInit, showAccountMenu) call init first. The others rely on an Activity
     * stored by an earlier call.
     */
    public static void enterToy(Activity activity)
    {
        init(activity);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getActivity is read when the task runs, not when it is queued, so a setActivity
                // call in between changes which Activity the SDK receives.
                npaInstance().enterToy(getActivity(), listener);
            }
        });
    }

    //For NPAToy API

    public static int getLoginType()
    {
        // Runs synchronously on the caller's thread, unlike the queued calls, and returns the
        // SDK's value directly.
        return npaInstance().getLoginType();
    }

    public static void login(Activity activity, final int logintype)
	{
        init(activity);
        // The method returns before the SDK call is even made. The login outcome reaches native
        // code only through the shared listener.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().login(getActivity(), logintype, listener);
			}
        });
	}

	public static void logout()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().logout(listener);
			}
        });
	}

	public static void unregisterService()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().unregisterService(listener);
			}
        });
	}

	public static void recoverUser()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().recoverUser(getActivity(), listener);
			}
        });
	}

	public static void showTermsOfAgree()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showTermsOfAgree(getActivity(), listener);
			}
        });
	}

    public static void showPlate(final int group, final String jsonparams) {
        runOnUiThread(new Runnable() {
			@Override
            public void run() {
                NXLog.debug(jsonparams);
                // Gson parses into a raw Map inside the task with no try/catch, so a malformed
                // jsonparams string throws on the UI thread, not in the caller.
                Map<String,String> params = new Gson().fromJson(jsonparams, Map.class);
                // The plate listener only relays its result to the shared listener, so plate
                // actions reach native code with whatever request tag the SDK set.
                npaInstance().showPlate(getActivity(), group, params, new NPPlateListener() {

                    @Override
                    public void onActionPerformedResult(NXToyResult result) {
                        listener.onResult(result);
                    }
                });
			}
        });
	}

	public static void showNotice(Activity activity)
	{
        init(activity);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showNotice(getActivity(),new NPCloseListener(){
                    @Override
                    public void onClose(final NXToyCloseResult result) {
                        // The SDK's close result has its tag replaced with ShowNotice's code
                        // before relaying, so native code receives it under that request type.
                        result.requestTag = NXToyRequestType.ShowNotice.getCode();
                        listener.onResult(result);
                    }
                });
			}
        });
	}

	public static void showFAQ()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // No listener is handed to the SDK here, so native code gets no onResult for this
                // call. The same holds for the other calls below that omit listener.
                npaInstance().showFAQ(getActivity());
			}
        });
	}

	public static void showHelpCenter(final String jsonparams)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // This uses the same unguarded Gson parse as showPlate, so malformed JSON throws
                // inside the queued task.
                Map<String,String> params = new Gson().fromJson(jsonparams, Map.class);
                npaInstance().showHelpCenter(getActivity(),params);
			}
        });
	}

	public static void showTermsList(final String title)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showTermsList(getActivity(), title);
			}
		});
	}

    public static void showGameInfo()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showGameInfo(getActivity());
			}
        });
	}

    public static void getUserInfo(Activity activity)
    {
        init(activity);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getUserInfo(listener);
			}
        });
    }

    public static void showPushNSmsSetting()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showPushNSmsSetting(getActivity(), listener);
			}
        });
	}

    public static void showDataBackup()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showDataBackup(getActivity(),listener);
			}
        });
	}

    public static void showDataRestore()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showDataRestore(getActivity(),listener);
			}
        });
	}

    public static void showWeb(final String title,final String url,final String postdata)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showWeb(getActivity(),title,url,postdata);
			}
        });
	}

	public static void showEventWeb(final String url)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showEventWeb(getActivity(),url);
			}
        });
	}

    public static void showBanner(Activity activity, final int groupCode) {
        init(activity);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showBanner(getActivity(), groupCode, new NPBannerListener() {
					@Override
					public void onBannerClick(Activity activity, String landInfo) {
                        // A click is reported as a success: the BannerClick tag, error code 0,
                        // empty error texts, and the landing info from the SDK.
                        NXToyBannerClickResult result = new NXToyBannerClickResult();
                        result.requestTag = NXToyRequestType.BannerClick.getCode();
                        result.errorCode = 0;
                        result.errorDetail = "";
                        result.errorText = "";
                        result.result.landInfo = landInfo;
                        listener.onResult(result);
					}

					@Override
					public void onFailed(NXToyResult result) {
                        // Failures are relayed unchanged and keep the SDK's own tag and error
                        // code.
                        listener.onResult(result);
					}

					@Override
					public void onDismissBanner() {
                        // Dismissal becomes a successful result tagged BannerClosed, with error
                        // code 0 and the fixed text "banner close" in both error fields.
                        NXToyResult result = new NXToyResult();
                        result.requestTag = NXToyRequestType.BannerClosed.getCode();
                        result.errorCode = 0;
                        result.errorDetail = "banner close";
                        result.errorText = "banner close";
                        listener.onResult(result);
					}
                });
			}
        });
	}

    public static void showEndingBanner() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Three callbacks map to their own tags (EndingBannerExit, EndingBannerClick,
                // EndingBannerClosed), and onFailed passes the SDK result through, so native code
                // tells the outcomes apart by tag. Unlike showBanner, the dismissal here leaves
                // both error texts empty.
                npaInstance().showEndingBanner(getActivity(), new NPEndingBannerListener() {
					@Override
					public void onExit(Activity activity) {
                        NXToyResult result = new NXToyResult();
                        result.requestTag = NXToyRequestType.EndingBannerExit.getCode();
                        result.errorCode = 0;
                        result.errorDetail = "";
                        result.errorText = "";
                        listener.onResult(result);
					}

					@Override
					public void onBannerClick(Activity activity, String landInfo) {
                        NXToyBannerClickResult result = new NXToyBannerClickResult();
                        result.requestTag = NXToyRequestType.EndingBannerClick.getCode();
                        result.errorCode = 0;
                        result.errorDetail = "";
                        result.errorText = "";
                        result.result.landInfo = landInfo;
                        listener.onResult(result);
					}

					@Override
					public void onFailed(NXToyResult result) {
                        listener.onResult(result);
					}

					@Override
					public void onDismissBanner() {
                        NXToyResult result = new NXToyResult();
                        result.requestTag = NXToyRequestType.EndingBannerClosed.getCode();
                        result.errorCode = 0;
                        result.errorDetail = "";
                        result.errorText = "";
                        listener.onResult(result);
					}
                });
			}
        });
	}

    public static void showSettlementFund(final String itemName,final String itemPrice)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showSettlementFund(getActivity(), itemName, itemPrice, listener);
			}
        });
	}

	public static void share(final String title, final String content, final String url)
    {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().commonShare(getActivity(), title, content , url);
			}
        });
	}

    public static void getFriends(final int nextPage, final int snsType, final String filterType)
    {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // The arguments are reordered because the SDK takes snsType before nextPage, while
                // this wrapper takes nextPage first.
                npaInstance().getFriends(snsType, nextPage , filterType, listener);
			}
        });
    }

    public static void pushInit(Activity activity, final String senderID) {
        init(activity);
        runOnUiThread( new Runnable() {
			@Override
			public void run() {
                // No listener goes to gcmInit, so push registration produces no onResult on the
                // native side.
                npaInstance().gcmInit(getActivity(), senderID);
			}
        });
	}

	public static void dispatchLocalPush(final String jsonNoti) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Gson maps jsonNoti onto NPNotificationData by field name, with no try/catch, so
                // bad JSON throws inside the task. A null or empty string makes Gson return null,
                // and that null is passed to the SDK.
                npaInstance().dispatchLocalPush(getActivity(), new Gson().fromJson(jsonNoti, NPNotificationData.class));
			}
        });
	}

	public static void cancelLocalPush(final int notificationID) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().cancelLocalPush(getActivity(), notificationID);
			}
        });
	}

	public static void cancelAllLocalPush() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().cancelAllLocalPush(getActivity());
			}
        });
	}

    public static void setCountry(int countryCode)
	{
        // Runs on the caller's thread. NXLocale maps the numeric code to the SDK's country value,
        // and getCountry maps it back to a number the same way.
        npaInstance().setCountry(NXLocale.getCountryFromCodeNumber(countryCode));
	}

	public static int getCountry()
	{
        return npaInstance().getCountry().getCountryCodeNumber();
	}

    public static String getCountryLetterCode()
	{
        return npaInstance().getCountryLetterCode();
	}

	public static void getCountryFromServer() {
        runOnUiThread( new Runnable() {
			@Override
			public void run() {
                npaInstance().getCountryFromServer(listener);
			}
        });
	}

	public static void loadLocatedCountry() {
        runOnUiThread( new Runnable() {
			@Override
			public void run() {
                npaInstance().loadLocatedCountry(listener);
			}
        });
	}

    public static void setLocale(int localeCode)
	{
        // Mirrors setCountry for locales: numeric codes go in and come out, synchronously, with
        // NXLocale doing both conversions.
        npaInstance().setLocale(NXLocale.getLocaleFromCodeNumber(localeCode));
	}

	public static int getLocale()
	{
        return npaInstance().getLocale().getLocaleCodeNumber();
	}

	public static void getSnsTokenList() {
        runOnUiThread( new Runnable() {
			@Override
			public void run() {
                npaInstance().getSnsTokenList(getActivity(), listener);
			}
        });
	}

    public static void snsConnect(final int snsType) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().snsConnect(getActivity(), snsType, listener);
			}
        });
	}

    public static void snsDisConnect(final int snsType) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().snsDisconnect(getActivity(), snsType, listener);
			}
        });
    }

    public static void getSnsUserInfo(final int snsType) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getSnsUserInfo(snsType,getActivity(), listener);
			}
        });
	}

    public static void getSnsConnectionStatus() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getSnsConnectionStatus(getActivity(), listener);
			}
        });
	}

    public static void getServiceInfo()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getServiceInfo(listener);
			}
        });
	}

	public static void showAchievement() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showAchievement(getActivity(), listener);
			}
        });
	}

	public static void setStepsAchievement(final String achievementID, final int steps) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().setStepsAchievement(getActivity(),achievementID, steps);
			}
        });
	}

	public static void unlockAchievement(final String achievementID) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().unlockAchievement(getActivity(), achievementID);
			}
        });
	}

	public static void incrementAchievement(final String achievementID , final int increment) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().incrementAchievement(getActivity(), achievementID, increment);
			}
        });
	}

	public static void loadAchievementData(final int forceReload) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Only the value 1 counts as true; 0, 2 and -1 all become false. getPlayerStats
                // and mapSetOptions convert their int flags the same way.
                npaInstance().loadAchievementData(getActivity(),forceReload == 1, listener);
			}
        });
	}

	public static void showAllLeaderBoard() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showAllLeaderBoard(getActivity(), listener);
			}
        });
	}

	public static void showLeaderBoard(final String leaderBoardID) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showLeaderBoard(getActivity(), leaderBoardID, listener);
			}
        });
	}

	public static void submitScore(final String leaderBoardID, final long score) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().submitScore(getActivity(),leaderBoardID, score);
			}
        });
	}

	/**
	 * The Immediate variants differ from setStepsAchievement, unlockAchievement,
	 * incrementAchievement and submitScore in passing the shared listener. Their outcome therefore
	 * reaches native code, while the plain variants report nothing back.
	 */
	public static void incrementAchievementImmediate(final String achievementID,final int increment) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().incrementAchievementImmediate(getActivity(),achievementID,increment, listener);
			}
        });
	}

	public static void unlockAchievementImmediate(final String achievementID) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().unlockAchievementImmediate(getActivity(), achievementID, listener);
			}
        });
	}

	public static void setStepsAchievementImmediate(final String achievementID , final int steps) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().setStepsAchievementImmediate(getActivity(),achievementID, steps, listener);
			}
        });
	}

	public static void submitScoreImmediate(final String leaderBoardID, final long score) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().submitScoreImmediate(getActivity(),leaderBoardID, score, listener);
			}
        });
	}

	public static void loadCurrentPlayerLeaderboardScore(final String leaderBoardID,final int span, final int leaderboardCollection) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().loadCurrentPlayerLeaderboardScore(getActivity(), leaderBoardID, span , leaderboardCollection, listener);
			}
        });
	}

    public static void fbActivateApp() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbActivateApp();
			}
        });
	}

	public static void fbDeactivateApp() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbDeactivateApp();
			}
        });
	}

	public static void fbLogPurchase(final double purchaseAmount,final String currency, final String jsonparams) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // jsonparams is passed on as a raw string, unlike the parameters this class parses
                // with Gson. The same holds for the fbLogEvent overloads below.
                npaInstance().fbLogPurchase(purchaseAmount, currency, jsonparams);
			}
        });
	}

    public static void fbLogEvent(final String eventName) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbLogEvent(eventName);
			}
        });
	}

	public static void fbLogEvent(final String eventName, final double valueToSum) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                 npaInstance().fbLogEvent(eventName,valueToSum);
			}
        });
     }

	public static void fbLogEvent(final String eventName, final String jsonparams) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbLogEvent(eventName, jsonparams);
			}
        });
	}

	public static void fbLogEvent(final String eventName,final double valueToSum, final String jsonparams) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbLogEvent(eventName, valueToSum, jsonparams);
			}
        });
	}

    public static void fbFetchDeferredAppLink() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbFetchDeferredAppLink(getActivity(), listener);
			}
        });
	}

    public static void fbAppInvite(final String appLinkUrl, final String previewImageUrl) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbAppInvite(getActivity(), appLinkUrl, previewImageUrl, listener);
			}
        });
	}

	public static void fbShare(final String title,final String desscription, final String contentUrl, final String imageUrl) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().fbShare(getActivity(), title, desscription, contentUrl, imageUrl, listener);
			}
        });
	}

	public static void setPushAgreement(final int agreeStatus) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().setPushAgreement(agreeStatus, listener);
			}
        });
	}

    public static void requestPermissions(final String jsonparams, final int requestCode, final String rationalMessage) {
        runOnUiThread( new Runnable() {
			@Override
			public void run() {
                // If parsing fails, the error is only logged and permissions stays null, and the
                // SDK is still called with that null array.
                String[] permissions = null;
				try {
					permissions = new Gson().fromJson(jsonparams, String[].class);
				} catch (Exception e) {
                	NXLog.debug(e.toString());
				}
                npaInstance().requestPermissions(getActivity(), permissions , requestCode, rationalMessage , new NPRuntimePermissionListener() {

					@Override
					public void onResult(int resultRequestCode, String[] permissions,int[] grantResults) {
                        // The SDK's permission outcome is wrapped with the RequestPermissions tag.
                        // The request code, permission names and grant results are copied as
                        // received, so Gson later emits them as JSON arrays.
                        NXToyRuntimePermissionResultExt result = new NXToyRuntimePermissionResultExt();
                        result.requestTag = NXToyRequestType.RequestPermissions.getCode();
                        result.result.requestCode = resultRequestCode;
                        result.result.permissions = permissions;
                        result.result.grantResults = grantResults;
                        listener.onResult(result);
					}
                });
			}
        });
	}

    public static void connectGamePlatform() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().connectGamePlatform(getActivity(), listener);
			}
        });

	}

    public static void disconnectGamePlatform() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().disconnectGamePlatform(getActivity(), listener);
			}
        });
	}

    public static void getPromotion(final String placementId) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getPromotion(getActivity(), placementId, listener);
			}
        });
	}

	public static void showPromotion(final String placementId) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showPromotion(getActivity(),placementId, listener);
			}
        });
	}

    public static boolean isAuthCrashError(int errorCode) {
        // This query and isEnableGamePlatform are answered synchronously by the SDK on the
        // caller's thread.
        return npaInstance().isAuthCrashError(errorCode);
    }

    public static boolean isEnableGamePlatform() {
        return npaInstance().isEnableGamePlatform();
    }

    public static void screenCapture() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                npaInstance().screenCapture(getActivity(), listener);
            }
        });
    }

	public static void getPlayerStats(final int forceReload) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getPlayerStats(forceReload==1, listener);
			}
        });
	}

	public static void logoutGamePlatform() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                npaInstance().logoutGamePlatform(listener);
            }
        });

	}

	public static void getAdvertisingId() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().getAdvertisingId(listener);
			}
        });
    }

	public static void showAccountMenu(Activity activity)
	{
        init(activity);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showAccountMenu(getActivity(),listener);
			}
        });
	}

	public static void showToday(final int groupCode)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().showToday(getActivity(),groupCode);
			}
        });
	}

	//For NPAPay API

	public static void billingRequestProducts(final String productIds)
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Parsed as a raw List. On failure the error is logged and the SDK is still called
				// with a null list.
				List<String> list = null;
				try {
					list = new Gson().fromJson(productIds, List.class);
				} catch (Exception e) {
                    NXLog.error("In billingRequestProducts exception:" + e.toString());
				}
                npaInstance().billingRequestProducts(list, listener);
			}
        });
	}

	public static void  billingPayment(final String paymentInfoStr){
        // Logged on the caller's thread before queuing, so the raw string is recorded even if
        // parsing later fails in the task.
        NXLog.debug("paymentInfoStr:" + paymentInfoStr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				NXPPaymentInfo paymentInfo = null;
				try {
					// Parsed with NXJsonUtil rather than Gson. On failure paymentInfo stays null
					// and is still passed to billingPayment, which takes the payment info before
					// the Activity.
					paymentInfo = NXJsonUtil.fromObject(paymentInfoStr, NXPPaymentInfo.class);
				} catch (Exception e) {
                    NXLog.error("In billingPayment exception:" + e.toString());
				}
                npaInstance().billingPayment(paymentInfo, getActivity(),listener);
            }
        });
	}

    public static void billingFinish(final String stampToken)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                npaInstance().billingFinish(stampToken,listener);
            }
        });
    }

    public static void billingRestore()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().billingRestore(listener);
			}
        });
	}

    public static void resolveAlreadyLoginedUser()
	{
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                npaInstance().resolveAlreadyLoginedUser(getActivity(),listener);
			}
        });
	}

    public static void onRequestPermissionsResult(Activity activity,final int requestCode , final String permissions[], final int[] grantResults ) {
	    // Like onActivityResult, this refreshes the stored Activity and forwards synchronously on
	    // the caller's thread. No listener is passed here; the only RequestPermissions result
	    // built in this class comes from the NPRuntimePermissionListener that requestPermissions
	    // sets up.
	    setActivity(activity);
	    NXLog.debug("NPAForUnreal onRequestPermissionsResult activity:" + activity);
        npaInstance().onRequestPermissionsResult(sActivity.get() , requestCode , permissions , grantResults );
    }

    public static void sendMessageToUnreal(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a result locally instead of calling the SDK. The JSON is parsed into a
                // raw Map and tagged RecvRemoteNotification, so the message reaches native code
                // like any SDK result. Parse errors are not caught and throw inside the task.
                NXToyMapResult result = new NXToyMapResult();
                result.result = new Gson().fromJson(json, Map.class);
                result.requestTag = NXToyRequestType.RecvRemoteNotification.getCode();

                listener.onResult(result);
            }
        });
    }


    public static void mapInit(final Activity activity,final String config , final String env)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the Activity passed in rather than the stored one, and calls neither init
                // nor setActivity. An Activity must therefore already be stored for npaInstance to
                // succeed.
                npaInstance().mapInit(activity,config,env);
            }
        });
    }

    public static void mapSetGlobalDefaultValues(final String jsonFieldStr)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parse and the SDK call sit in the same try, so a malformed or null
                    // string is logged and the call is skipped entirely.
                    JSONObject defaultValues = new JSONObject(jsonFieldStr);
                    npaInstance().mapSetGlobalDefaultValues(defaultValues);
                } catch (Exception e) {
                    NXLog.debug("In mapSetGlobalDefaultValues exception:" + e.toString());
                }
            }
        });
    }

    public static String mapGetGlobalDefaultValues()
    {
        // Synchronous; returns the SDK's JSONObject in its compact string form.
        return npaInstance().mapGetGlobalDefaultValues().toString();
    }

    public static void mapReportCustomEvent(final String eventType , final String strFields)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is the same all-or-nothing handling as mapSetGlobalDefaultValues: bad
                    // JSON means no custom event is reported.
                    JSONObject jsonFeilds = new JSONObject(strFields);
                    npaInstance().mapReportCustomEvent(eventType, jsonFeilds);
                } catch (Exception e) {
                    NXLog.debug("In mapReportCustomEvent exception:" + e.toString());
                }
            }
        });
    }

    public static void mapSetOptions(final int loggingEnabled, final String logLevel)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // logLevel is passed through as text, and loggingEnabled is true only for 1.
                npaInstance().mapSetOptions(loggingEnabled==1, logLevel);
            }
        });
    }


    public static void mapReportRevenueEvent(final String productId,final String displayPrice,final String priceLocale,final String receiptId,
                                                    final String storeId,final String paymentType,final String optionalJSONString)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other map calls, a parse failure here does not skip the event. A null
                // or malformed optionalJSONString leaves optionalParams null, and the revenue
                // event is still reported with the other fields.
                JSONObject optionalParams = null;
                try {
                    optionalParams = new JSONObject(optionalJSONString);
                } catch (Exception e) {
                    NXLog.debug("In mapReportRevenueEvent exception:" + e.toString());
                }
                npaInstance().mapReportRevenueEvent(productId, displayPrice, priceLocale, receiptId, storeId, paymentType, optionalParams);
            }
        });
    }

    public static String mapGetNexonDeviceId()
    {
        // The id is kept in the analytics storage, which before mapInit's start has no Activity.
        if (NxAndroidHelper.getInstance().getMainActivity() == null) {
            // Fills only an empty slot, so a main Activity already set on the helper is kept. The
            // value set here is null if the stored Activity has been collected.
            NxAndroidHelper.getInstance().setMainActivity(getActivity());
        }
        return npaInstance().mapGetNexonDeviceId();
    }

    public static void webShop(final int shopId)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                npaInstance().webShop(getActivity(), shopId, listener);
            }
        });

    }

    public static void setOptions(final String optionsJson) {
        try {
            // Runs synchronously on the caller's thread. Gson returns null for a null or empty
            // string, and that case is skipped. Malformed JSON is caught, printed and logged, and
            // setOptions is not called.
            final NPOptions options = new Gson().fromJson(optionsJson, NPOptions.class);
            NXLog.debug("NPOptions:" + options);
            if (options != null) {
                npaInstance().setOptions(options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            NXLog.debug("jsonstring to NPOption exception:" + e.toString());
        }
    }

    public static String getOptions() {
        NPOptions options = npaInstance().getOptions();
        // Serializes the SDK's current options with Gson; a null options object yields the string
        // "null".
        return new Gson().toJson(options);
    }


    /**
     * Implemented in native code and reached only from the shared listener on the UI thread.
     * jsonResult is the Gson form of the full result object, including fields beyond the tag and
     * error code.
     */
    public static native void onResult(int requestTag , int errorCode , String jsonResult);

    
}
