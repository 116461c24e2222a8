/*
 * Full-screen dialog fragment that fetches the terms list, shows the terms the user still has to
 * accept, and reports the outcome through the NPListener given to setResultListener; every exit
 * path calls it, so it must be set before the dialog is shown. onCreateDialog sends GetTermsList
 * for a global account or GetTerms otherwise. The response listener stores currentTermsList and
 * filters it with getAllowTermsList against the ids passed to newInstance. It then either reports
 * success at once or builds rows with showTermList. Checkbox taps flip isAgree on the shared
 * NXToyTerm objects. onAgreeBtnClick requires every term to be 1, then returns the list directly
 * or sends it through account.agree. Back, disagree and close all go through onBackPressed.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXToast;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXDateUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyGetTermsListRequest;
import kr.co.callalin.toy.api.request.NXToyGetTermsRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyAgreeTermResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyTermResult;
import kr.co.callalin.toy.api.result.NXToyTermsListResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.listener.NPListener;

public class NPAgreeTermsDialog extends NPDialogFragment {

	public static final String	TAG					= "NPAgreeTermsDialog";
	/**
	 * Hour offset handed to NXDateUtil.changeHour when the server agree time is turned into the
	 * date shown in the push toast.
	 */
	public static final int		UTC_KOREA			= 9;
	/**
	 * agreeAt is read and shifted in this format; the toast shows it in DATE_FORMAT_TYPE_B.
	 */
	public static final String	DATE_FORMAT_TYPE_A	= "yyyyMMddHHmmss";
	public static final String	DATE_FORMAT_TYPE_B	= "yyyy-MM-dd";

	private static final String	KEY_ADDITIONAL_TERMS_LIST	= "additionalTermsList";

	private NXToyLocaleManager	localeManager;
	private NPAccount			account;
	private NPListener			resultListener;
	private NXToySessionManager	sessionManager;
	private LinearLayout		termsListLayout;
	/**
	 * Holds every term from the last fetch, including those marked agreed by getAllowTermsList;
	 * onAgreeBtnClick checks and sends this full list, not only the rows shown.
	 */
	private List<NXToyTerm>		currentTermsList;
	private NPLoadingDialog		progressDialog;

	/**
	 * When true, leaving the dialog first shows a confirm alert; the alert's OK clears it so the
	 * next onBackPressed reports the failure and closes.
	 */
	private boolean				cancelConfirmFlag	= false;
	/**
	 * getAllowTermsList sets this when any fetched term's type contains "toast"; for Korea it
	 * turns on the push-consent toast after agreeing.
	 */
	private boolean				viewToastFlag		= false;
	/**
	 * When true, agreeing returns the terms in a locally built NXToyTermResult instead of calling
	 * account.agree.
	 */
	private boolean				saveTermsListFlag	= false;

	public static NPAgreeTermsDialog newInstance(List<Integer> additionalTermsList) {
		NPAgreeTermsDialog dialog = new NPAgreeTermsDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		// The cast requires an ArrayList or null; any other List type throws ClassCastException
		// here. A null list means no filtering later.
		bundle.putIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST, (ArrayList<Integer>) additionalTermsList);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		account = NPAccount.getInstance();
		sessionManager = NXToySessionManager.getInstance(activity);
		localeManager = NXToyLocaleManager.getInstance();
		// Created here so onCreateDialog can show it while the terms request is in flight.
		progressDialog = new NPLoadingDialog(activity);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setContentView(R.layout.npterms);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final TextView headerTxt = (TextView) dialog.findViewById(R.id.npterms_title);
		Button agreeBtn = (Button) dialog.findViewById(R.id.npterms_agree);
		Button disagreeBtn = (Button) dialog.findViewById(R.id.npterms_disagree);
		Button closeBtn = (Button) dialog.findViewById(R.id.agree_terms_close_btn);
		termsListLayout = (LinearLayout) dialog.findViewById(R.id.npterms_terms);

		final List<Integer> additionalTermsList = getArguments().getIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST);

		// Stays visible until the terms response is handled; onBackPressed ignores back presses
		// while it is showing.
		progressDialog.show();

		headerTxt.setText(localeManager.getString(R.string.npterms_terms_header));
		agreeBtn.setText(localeManager.getString(R.string.npterms_agree_btn));
		disagreeBtn.setText(localeManager.getString(R.string.npterms_disagree_btn));

		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAgreeBtnClick(view);
			}
		});

		disagreeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onDisagreeBtnClick(view);
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onDisagreeBtnClick(view);
			}
		});

		final NXToyRequestListener toyRequestListener = new NXToyRequestListener() {
			@Override
			public void onComplete(final NXToyResult result) {
				// The result class depends on isGlobal(), matching the request type sent below. A
				// failure is reported under AgreeTerms and closes the dialog.
				if (result.errorCode != 0) {
					// The UI work is posted with runOnUiThread so the spinner, result callback and
					// dismiss all run on the main thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							resultListener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail, NXToyRequestType.AgreeTerms.getCode()));
							dismiss();
						}
					});
				} else {
					if (account.isGlobal()) {
						NXToyTermsListResult.ResultSet resultSet = ((NXToyTermsListResult) result).result;
						currentTermsList = resultSet.terms;
					} else {
						NXToyTermResult termResult = (NXToyTermResult) result;
						currentTermsList = termResult.result.terms;
					}

					// Filtering also sets viewToastFlag and marks unlisted terms as agreed before
					// the runnable below reads the result.
					final List<NXToyTerm> termList = getAllowTermsList(additionalTermsList);

					NXLog.debug("termsList :" + termList);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							// Nothing left to ask for, so success is reported at once with code 0
							// and the dialog closes without showing a list.
							if (termList.isEmpty()) {
								resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestType.AgreeTerms.getCode()));
								dismiss();
							} else {
								showTermList(termList);
							}
						}
					});
				}
			}
		};

		if (account.isGlobal()) {
			// terms/list 사용
			NXToyGetTermsListRequest getTermsListRequest = (NXToyGetTermsListRequest) NXToyRequestFactory
					.createRequest(NXToyRequestType.GetTermsList, sessionManager.getSession());
			getTermsListRequest.setTermsMethod("app");
			getTermsListRequest.setListener(toyRequestListener);
			getTermsListRequest.execAsync();
		} else {
			// terms 사용
			NXToyGetTermsRequest getTermsRequest = (NXToyGetTermsRequest) NXToyRequestFactory.createRequest(
					NXToyRequestType.GetTerms, sessionManager.getSession());
			getTermsRequest.setListener(toyRequestListener);
			getTermsRequest.execAsync();
		}

		return dialog;
	}

	private void dismissProgressDialog() {
		// The null and isShowing guard lets every result path call this whether or not the spinner
		// is up.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// A back press while the spinner is visible does nothing, so no result is reported while a
		// request is running.
		if (progressDialog == null || !progressDialog.isShowing()) {
			if (cancelConfirmFlag) {
				showCancelConfirmAlert();
			} else {
				String message = localeManager.getString(R.string.npres_loginfailed);
				// Code 10006 with the login-failed text is what the caller receives when the user
				// backs out; it is reported before super closes the dialog.
				resultListener.onResult(new NXToyResult(10006, message, message, NXToyRequestType.AgreeTerms.getCode()));

				super.onBackPressed();
			}
		}
	}

	public void setResultListener(NPListener listener) {
		this.resultListener = listener;
	}

	public void setSaveTermsListFlag(boolean saveTermsListFlag) {
		this.saveTermsListFlag = saveTermsListFlag;
	}

	public void setIsCancelConfirmFlag(boolean cancelConfirmFlag) {
		this.cancelConfirmFlag = cancelConfirmFlag;
	}

	public void onAgreeBtnClick(View view) {
		final Activity activity = getActivity();

		NXLog.debug("currentTermList : " + currentTermsList);
		// The list is null until the terms response arrives, so a tap before that does nothing.
		if (currentTermsList != null) {
			for (NXToyTerm term : currentTermsList) {
				// Any term not at 1 blocks the whole submit with a toast; terms hidden by
				// getAllowTermsList were already set to 1, so only shown rows can block.
				if (term.isAgree != 1) {
					Toast.makeText(activity, localeManager.getString(R.string.need_terms_agree), Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (saveTermsListFlag) {
				// Builds a success result by hand instead of calling the server, using the same
				// result type the non-global fetch produces.
				NXToyTermResult termResult = new NXToyTermResult();
				termResult.errorCode = 0;
				termResult.errorText = "";
				termResult.errorDetail = "";
				termResult.result.terms = currentTermsList;

				// 약관 저장할 때는 title과 contents는 저장하지 않는다.
				for (NXToyTerm term : currentTermsList) {
					term.contents = "";
					term.title = "";
				}

				// Passing "" makes the toast use today's date, since this path has no server agree
				// time.
				if (localeManager.getCountry() == NXLocale.COUNTRY.Korea && viewToastFlag && !account.getOptions().isSkipPushAgree()) {
					showToastOfPushAgreement("");
				}
				resultListener.onResult(termResult);
				getDialog().dismiss();
				return;
			}

			progressDialog.show();
			// account.agree reports through this listener. Success closes the dialog; failure
			// toasts the result text and leaves the dialog open so the user can try again.
			NPListener listener = new NPListener() {
				@Override
				public void onResult(final NXToyResult result) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog();
							if (result.errorCode == 0) {
								NXToyAgreeTermResult agreeTermResult = (NXToyAgreeTermResult) result;

								if (localeManager.getCountry() == NXLocale.COUNTRY.Korea && viewToastFlag) {
									// agreeAt, read as yyyyMMddHHmmss, goes through changeHour
									// with the 9-hour offset and is then reformatted to yyyy-MM-dd
									// for the toast text.
									String changeDateFormat = NXDateUtil.changeHour(agreeTermResult.result.agreeAt,
											DATE_FORMAT_TYPE_A, UTC_KOREA);
									String reformatDate = NXDateUtil.formattedDate(changeDateFormat, DATE_FORMAT_TYPE_A,
											DATE_FORMAT_TYPE_B);

									// SkipPushAgree 옵션이 켜져 있으면 NXToast를 띄우지 않는다.
									if(!account.getOptions().isSkipPushAgree())
										showToastOfPushAgreement(reformatDate);
								}
								resultListener.onResult(result);
								getDialog().dismiss();
							} else {
								Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			};
			account.agree(activity, currentTermsList, listener);
		}
	}

	public void onDisagreeBtnClick(View view) {
		// Disagree and close share the back handling, including the confirm alert and the 10006
		// result.
		onBackPressed();
	}

	/**
	 * With a null id list every term is shown. Otherwise a term is shown only if its termID
	 * matches an entry, and the rest get isAgree = 1 so they pass the agree check unseen. For
	 * example, terms 1, 2 and 3 with the list [2] show only term 2, and terms 1 and 3 are
	 * pre-accepted. A duplicate id still adds the term once, because isListed is only a flag.
	 */
	private List<NXToyTerm> getAllowTermsList(List<Integer> additionalTermsList) {
		List<NXToyTerm> termList = new ArrayList<NXToyTerm>();

		for (NXToyTerm term : currentTermsList) {
			if (additionalTermsList != null) {
				boolean isListed = false;
				for (int i = 0; i < additionalTermsList.size(); i++) {
					if (term.termID == additionalTermsList.get(i)) {
						isListed = true;
					}
				}

				if (!isListed) {
					term.isAgree = 1;
				} else {
					termList.add(term);
				}
			} else {
				termList.add(term);
			}

			// Checked for every fetched term, shown or hidden.
			if (term.type.contains("toast")) {
				viewToastFlag = true;
			}
		}

		return termList;
	}

	/**
	 * Inflates one row per term; the checkbox and view button carry the NXToyTerm as their tag, so
	 * their listeners change or show that same object.
	 */
	private void showTermList(List<NXToyTerm> termsList) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (final NXToyTerm term : termsList) {
			final View termItem = inflater.inflate(R.layout.npterms_item, null, false);

			ImageView checkBox = (ImageView) termItem.findViewById(R.id.npterms_item_checkbox);
			TextView txtView = (TextView) termItem.findViewById(R.id.npterms_item_title);
			Button showBtn = (Button) termItem.findViewById(R.id.npterms_item_view);

			txtView.setText(term.title);
			checkBox.setTag(term);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageView checkBox = (ImageView) view;
					NXToyTerm term = (NXToyTerm) checkBox.getTag();
					// 0 counts as unchecked and becomes 1; any other value goes back to 0.
					if (term.isAgree == 0) {
						checkBox.setImageResource(R.drawable.check_t);
						term.isAgree = 1;
					} else {
						checkBox.setImageResource(R.drawable.check_n);
						term.isAgree = 0;
					}
				}
			});

			showBtn.setTag(term);
			showBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NXToyTerm term = (NXToyTerm) view.getTag();
					// Global terms open from the page server by termID; other terms show the
					// contents carried in the GetTerms response.
					if (account.isGlobal()) {
						// WebDialogTitleBar 사용
						// url 로 동작 됨
						String url = NXToyRequestType.getPageServerURL() + "/term/text/" + term.termID;

						NPWebDialogTitleBar.newInstance(term.title, url).show(getActivity().getFragmentManager(),
								"NPWebDialogTitleBar");
					} else {
						NPTermsViewDialog.newInstance(term.title, term.contents).show(getActivity().getFragmentManager(),
								"NPTermsViewDialog");
					}
				}
			});

			termsListLayout.addView(termItem);
			// The box becomes visible once rows are added; an empty list never gets here, because
			// the caller reports success instead.
			findViewById(R.id.nplogin_box).setVisibility(View.VISIBLE);
			showBtn.setText(localeManager.getString(R.string.npterms_term_view_btn));
		}
	}

	public void showToastOfPushAgreement(String agreeDate) {
		String dateOfRegist;

		// An empty string means there is no server timestamp, so today's date in yyyy-MM-dd is
		// used.
		if (agreeDate.equals("")) {
			dateOfRegist = NXDateUtil.getTodayDateString(DATE_FORMAT_TYPE_B);
		} else {
			dateOfRegist = agreeDate;
		}

		// The message reads "[service title] date", then a newline and the push-on text.
		String toastMessage = String.format("[%s] %s \n%s", NPCommonPrefCtl.getInstance().getServiceTitle(),
				dateOfRegist, localeManager.getString(R.string.npres_push_receive_on));

		NXToast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT, Gravity.NO_GRAVITY).show();
	}

	private void showCancelConfirmAlert() {
		String message = localeManager.getString(R.string.npres_term_cancel_confirm_msg);
		String ok = localeManager.getString(R.string.confirm);
		String cancel = localeManager.getString(R.string.npres_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The alert cannot be cancelled, so the user must choose. OK clears the flag and calls
		// onBackPressed again, which now reports 10006 and closes; Cancel only closes the alert
		// and keeps the terms dialog open.
		builder.setMessage(message).setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancelConfirmFlag = false;
				onBackPressed();
			}
		}).setNegativeButton(cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
