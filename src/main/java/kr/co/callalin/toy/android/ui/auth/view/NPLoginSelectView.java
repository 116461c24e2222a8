/*
 * A login picker that turns a list of membership codes into one inflated button each, sorts them
 * by display priority and places them in the middle container. Once inflation finishes, initView
 * caches the child views and creates the empty button list, so setMembershipList must run before
 * setOnLoginButtonClickListener for the listener to reach any button. updateLayout is shared by
 * setMembershipList and onConfigurationChanged: it detaches every button, clears the container,
 * then re-adds the same button objects either in one column or, in landscape with more than three,
 * in rows of two.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.NPScrollView;

public class NPLoginSelectView extends RelativeLayout {
	private LinearLayout containerLayout;
	private View headerView;
	private TextView loginGuideTextView;
	private NPScrollView scrollView;

	/**
	 * In landscape, up to this many buttons stay in a single column; from four onward they are
	 * paired into horizontal rows.
	 */
	private static final int LANDSCAPE_SINGLE_LINE_MAX_COUNT = 3;
	
	/**
	 * Owned by this view and rebuilt by setMembershipList; each button carries its membership code
	 * as an Integer tag.
	 */
	private List<Button> loginButtonList;

	public NPLoginSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NPLoginSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPLoginSelectView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// initView looks up children by id, so it can only run once the inflated hierarchy exists.
		initView();
	}
	
	public void setOnCloseButtonClickListener(OnClickListener listener) {
		findViewById(R.id.closeBtn).setOnClickListener(listener);
	}
	
	/**
	 * Applies the listener only to the buttons currently in the list; buttons made by a later
	 * setMembershipList call do not get it.
	 */
	public void setOnLoginButtonClickListener(OnClickListener listener) {
		for (int i = 0; i < loginButtonList.size(); i++) {
			loginButtonList.get(i).setOnClickListener(listener);
		}
	}
	
	public void setMembershipList(List<Integer> membershipList) {
		NXLog.debug("setMembershipList :" + membershipList);
		
		// A null list leaves the current buttons and layout untouched, while an empty list clears
		// all buttons.
		if (membershipList == null) {
			NXLog.debug("membershipList is null");
			return;
		}
		
		loginButtonList.clear();

		for (int i = 0; i < membershipList.size(); i++) {
			Button loginButton = createLoginButton(membershipList.get(i));
			loginButtonList.add(loginButton);
		}
		
		if (loginButtonList.size() >= 2) {
			// Sorts ascending by the priority of each button's tag, e.g. priorities 3 and 1 give 3
			// - 1 = 2, so the priority-1 button comes first.
			Collections.sort(loginButtonList, new Comparator<Button>() {
				@Override
				public int compare(Button lhs, Button rhs) {
					return NPLoginUIUtil.getDisplayPriority((Integer) lhs.getTag()) - NPLoginUIUtil.getDisplayPriority((Integer) rhs.getTag());
				}
			});
		}
		
		updateLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-lays out on rotation; updateLayout reads the orientation from the resources rather
		// than from newConfig.
		updateLayout();
	}

	public void setHidden(boolean hidden) {
		if (hidden) {
			headerView.setVisibility(View.INVISIBLE);
			containerLayout.setVisibility(View.INVISIBLE);
			loginGuideTextView.setVisibility(View.INVISIBLE);
		}
		else {
			headerView.setVisibility(View.VISIBLE);
			containerLayout.setVisibility(View.VISIBLE);
			loginGuideTextView.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		headerView = findViewById(R.id.topContainer);
		findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
		
		containerLayout = (LinearLayout) findViewById(R.id.midContainer);
		
		scrollView = (NPScrollView)findViewById(R.id.login_select_scrollview);
		// Scrolling starts disabled here and is only switched on by updateLayout once there are
		// seven or more buttons.
		scrollView.setScrollEnabled(false);
		
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		
		// The guide text view is only looked up when a locale manager instance exists.
		if (localeManager != null) {
			((TextView) findViewById(R.id.title)).setText(localeManager.getString(R.string.np_email_login_title));
			loginGuideTextView = (TextView) findViewById(R.id.tvMessageArea);
			loginGuideTextView.setText(localeManager.getString(R.string.np_login_guide_msg));
		}
		loginButtonList = new ArrayList<Button>();
	}
	
	private Button createLoginButton(int membership) {
		// Inflated without a parent so that whichever container later adds it decides its layout
		// parameters.
		Button btn = (Button) LayoutInflater.from(getContext()).inflate(R.layout.np_login_button, null);

		int resourceId = NPLoginUIUtil.getLoginSelectorResourceId(membership);
		// A result of -1 means no selector resource, so the layout's own background is kept.
		if (resourceId != -1) {
			btn.setBackgroundResource(resourceId);
		}

		btn.setText(NPLoginUIUtil.getLoginButtonDisplayText(membership));
		// The tag is what the sort comparator reads back as the membership code.
		btn.setTag(membership);
		return btn;
	}
	
	private void updateLayout() {
		if ( loginButtonList.size() >= 7) {
			scrollView.setScrollEnabled(true);
		}
		
		// Buttons may still sit inside landscape row layouts that removeAllViews on the container
		// would not reach; a view with a parent cannot be added again, so each button is detached
		// first.
		removeParentViewOfLoginButton();
		containerLayout.removeAllViews();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (isPortrait) {
			drawPortraitView();
		}
		else {
			drawLandscapeView();
		}

	}
	
	private void drawPortraitView() {
		NXLog.debug("port loginButton size:" +loginButtonList.size());
	    drawLinear();
	}
	
	private void drawLandscapeView() {
		NXLog.debug("land loginButton size:" +loginButtonList.size());
		if (loginButtonList.size() <= LANDSCAPE_SINGLE_LINE_MAX_COUNT) {
			drawLinear();
		} else {
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout tempLayout = null;
			// Even indexes open a new row and odd indexes close it, e.g. five buttons give rows
			// [0,1], [2,3] and an unfinished [4].
			for (int i = 0; i < loginButtonList.size(); i++) {
				if (i % 2 == 0) {
					tempLayout = new LinearLayout(getContext());
					tempLayout.setLayoutParams(rowParams);
					tempLayout.setOrientation(LinearLayout.HORIZONTAL);
				}
				tempLayout.addView(loginButtonList.get(i));
				if (i % 2 == 1) {
					containerLayout.addView(tempLayout);
					tempLayout = null;
				}
			}
			// Adds the last row when the count is odd, such as the single-button row in the
			// five-button case.
			if (tempLayout != null) {
				containerLayout.addView(tempLayout);
			}
		}
	}
	
	private void drawLinear() {
		for (int i = 0; i < loginButtonList.size(); i++) {
			Button loginBtn = loginButtonList.get(i);
			containerLayout.addView(loginBtn);
		}
	}
	
	private void removeParentViewOfLoginButton() {
		for (int i = 0; i < loginButtonList.size(); i++) {
			Button button = loginButtonList.get(i);
			ViewParent parent = button.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(button);
			}
		}
	}
}
