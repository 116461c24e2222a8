/*
 * Static lookups that turn an integer login type into UI values: an icon drawable id, a sign-in
 * selector drawable id, a localized name, a sort priority and button text. Each is a plain switch
 * with a fallback for codes it does not list. Ids fall back to -1, strings to an empty string, and
 * priority to 100. Codes 1 and 8 share drawables and names, and so do 3 and 104. The tables differ
 * in coverage: the two text lookups also know 7, 9001, 9002, -1 and 0, which the drawable lookups
 * do not.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPLoginUIUtil {

	/**
	 * Return login icon image id from login type
	 * @param loginType
	 * @return image id
	 */
	public static int loginIconType(int loginType){
		// -1 stays when no case matches, so callers must check for it before using the value as a
		// resource id.
		int id = -1;

		switch (loginType) {
			case 103:
				id = R.drawable.btn_account_google;
				break;
			case 101:
				id = R.drawable.btn_account_facebook;
				break;
			case 102:
				id = R.drawable.btn_account_twitter;
				break;
			case 4:
				id = R.drawable.btn_account_email;
				break;
			case 8:
			case 1:
				id = R.drawable.btn_account_nexon;
				break;
			case 9999:
				id = R.drawable.btn_account_guest;
				break;
			case 3:
			case 104:
				id = R.drawable.btn_account_naver;
				break;
			case 5:
				id = R.drawable.btn_account_daum;
				break;
			case 106:
				id = R.drawable.btn_account_legoid;
				break;
			case 9998:
				id = R.drawable.btn_account_playgame_white;
				break;
		}

		return id;
	}

	public static String getNameFromLoginType(int loginType){
		// Unknown codes return an empty string, not null.
		String name = "";

		// The locale manager is fetched on every call, so the text follows its current locale.
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

		switch (loginType) {
			case 1:
			case 8:
				name = localeManager.getString(R.string.nplogin_type_nexon_btn);
				break;
			case 4:
				name = localeManager.getString(R.string.nplogin_type_email_btn);
				break;
			case 101:
				name = localeManager.getString(R.string.nplogin_type_facebook_btn);
				break;
			case 103:
				name = localeManager.getString(R.string.nplogin_type_gplus_btn);
				break;
			case 9998:
				name = localeManager.getString(R.string.nplogin_type_gamecenter_btn);
				break;
			case 9002:
				name = localeManager.getString(R.string.nplogin_type_playpark_btn);
				break;
			case 106:
				name = localeManager.getString(R.string.nplogin_type_lego_btn);
				break;
			case 7:
				name = localeManager.getString(R.string.nplogin_type_mapleid_btn);
				break;
			case 9999:
				name = localeManager.getString(R.string.nplogin_type_guest_btn);
				break;
			case 3:
			case 104:
				name = localeManager.getString(R.string.nplogin_type_naver_btn);
				break;
			case 5:
				name = localeManager.getString(R.string.nplogin_type_daum_btn);
				break;
			case 102:
				name = localeManager.getString(R.string.nplogin_type_twitter_btn);
				break;
			case 9001:
				name = localeManager.getString(R.string.nplogin_type_kakao_btn);
				break;
			case -1:
				name = localeManager.getString(R.string.nplogin_type_notlogined_btn);
				break;
			case 0:
				name = localeManager.getString(R.string.nplogin_type_default_btn);
				break;
		}

		return name;
	}

	/**
	 *  return login button selector id
	 *
	 * @param loginType
	 */
	public static int getLoginSelectorResourceId(int loginType){
		// Like loginIconType, but returns selector drawables. Code 9998 gets a selector here while
		// its icon in loginIconType is a different drawable family.
		int id = -1;

		switch (loginType) {
			case 103:
				id = R.drawable.btn_google_signin_selector;
				break;
			case 101:
				id = R.drawable.btn_facebook_signin_selector;
				break;
			case 102:
				id = R.drawable.btn_twitter_signin_selector;
				break;
			case 4:
				id = R.drawable.btn_email_signin_selector;
				break;
			case 8:
			case 1:
				id = R.drawable.btn_nexon_signin_selector;
				break;
			case 9999:
				id = R.drawable.btn_guest_signin_selector;
				break;
			case 3:
			case 104:
				id = R.drawable.btn_naver_signin_selector;
				break;
			case 5:
				id = R.drawable.btn_daum_signin_selector;
				break;
			case 106:
				id = R.drawable.btn_lego_signin_selector;
				break;

			case 9998:
				id =R.drawable.btn_gamecenter_signin_selector;
				break;
		}

		return id;
	}

	public static int getDisplayPriority(int loginType){
		// A lower value sorts first. For example, sorting types 9999, 4 and 42 by this value gives
		// 4 (5), then 42 (default 100), then 9999 (9999). Unlisted codes land after 0–11 but
		// before 9998 and 9999.
		int priority = 100;

		switch (loginType) {
			case 103:
				priority = 0;
				break;
			case 101:
				priority = 1;
				break;
			case 102:
				priority = 2;
				break;
			case 1:
				priority = 3;
				break;
			case 3:
				priority = 4;
				break;
			case 4:
				priority = 5;
				break;
			case 5:
				priority = 6;
				break;
			// Values 7 and 8 are not used. Code 8 gets 9 while code 1 gets 3, so they sort apart
			// even though they share drawables and text.
			case 8:
				priority = 9;
				break;
			case 104:
				priority = 10;
				break;
			case 106:
				priority = 11;
				break;

			case 9998:
				// 9998 and 9999 use their own codes as priority, which places them after every
				// other code, including the default 100.
				priority = 9998;

				break;

			case 9999:
				priority = 9999;
				break;
		}
		return priority;
	}
	
	/**
	 * Matches getNameFromLoginType for every code except 9998, which uses a different string
	 * resource.
	 */
	public static String getLoginButtonDisplayText(int loginType) {
		
		String displayText = "";

		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

		switch (loginType) {
			case 1:
			case 8:
				displayText = localeManager.getString(R.string.nplogin_type_nexon_btn);
				break;
			case 4:
				displayText = localeManager.getString(R.string.nplogin_type_email_btn);
				break;
			case 101:
				displayText = localeManager.getString(R.string.nplogin_type_facebook_btn);
				break;
			case 103:
				displayText = localeManager.getString(R.string.nplogin_type_gplus_btn);
				break;
			case 9998:
				// This is the only case whose string differs from getNameFromLoginType.
				displayText = localeManager.getString(R.string.nplogin_type_gamecenter_btn2);
				break;
			case 9002:
				displayText = localeManager.getString(R.string.nplogin_type_playpark_btn);
				break;
			case 106:
				displayText = localeManager.getString(R.string.nplogin_type_lego_btn);
				break;
			case 7:
				displayText = localeManager.getString(R.string.nplogin_type_mapleid_btn);
				break;
			case 9999:
				displayText = localeManager.getString(R.string.nplogin_type_guest_btn);
				break;
			case 3:
			case 104:
				displayText = localeManager.getString(R.string.nplogin_type_naver_btn);
				break;
			case 5:
				displayText = localeManager.getString(R.string.nplogin_type_daum_btn);
				break;
			case 102:
				displayText = localeManager.getString(R.string.nplogin_type_twitter_btn);
				break;
			case 9001:
				displayText = localeManager.getString(R.string.nplogin_type_kakao_btn);
				break;
			case -1:
				displayText = localeManager.getString(R.string.nplogin_type_notlogined_btn);
				break;
			case 0:
				displayText = localeManager.getString(R.string.nplogin_type_default_btn);
				break;
		}


		// Unknown codes return an empty string, the same as getNameFromLoginType.
		return displayText;
	}
}
