/*
 * Lets the user pick a country, then a city, then a plan from three chained spinners, and then buy
 * a local number for that city and plan. Each spinner is filled by an asynchronous DID request;
 * its response callback appends a placeholder prompt entry and selects it, and picking a real
 * entry in one spinner fires the request for the next. Selections are kept in selectedCity and
 * selectedDidPlan. The continue button and a confirmation dialog send the buy request, and its
 * assign response opens a success, pending or error dialog. The pending dialog's call-center link
 * sends a support request, and onResponse shows the reply in a message dialog.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.CallDIDApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.OnDidApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.customview.CustomSpinner;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.dialer.LocalNumberActivity;
import com.elvalio.itelmobiledialer.responsemodels.CallSupResponse;
import com.elvalio.itelmobiledialer.responsemodels.Did;
import com.elvalio.itelmobiledialer.responsemodels.DidAssign;
import com.elvalio.itelmobiledialer.responsemodels.DidCity;
import com.elvalio.itelmobiledialer.responsemodels.DidCountry;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.util.FirebaseAnalyticsUtil;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment is its own click listener, and it passes itself as the listener to every DID task
 * and to the support-call task it starts.
 */
public class LocalNumberBuyFragment extends Fragment implements OnClickListener, OnApiResponseListener,
		OnDidApiResponseListener {
	private final static String TAG = "LocalNumberBuyFragment";
	/**
	 * The spinners are chained country → city → plan: a real selection in one spinner requests the
	 * data for the next.
	 */
	private CustomSpinner didPlanSpinner, didCountrySpinner, didCitySpinner;
	/**
	 * Set only when a real city is picked; callLocalNumberBuyApi returns without sending anything
	 * while this is still null.
	 */
	private DidCity selectedCity;
	private Button continueButton;
	private TextView selectPlanTextView;
	private TextView selectCityTextView;
	private TextView description;
	private TextView noteText;
	private SharedPreferences preferences;
	private String username;
	private String password;
	/**
	 * Null until a real plan is picked, and reset to null by resetPlan whenever a new country is
	 * chosen; processDidBuy will not continue while it is null.
	 */
	private DidPlan selectedDidPlan;
	/**
	 * The three placeholder names are compared case-insensitively with item names, so the
	 * selection listeners can tell the prompt entry from real data.
	 */
	private String selectPlanText;
	private String selectCityText;
	private String selectCountryText;
	private static final int SPINNER_VERTICAL_OFFSET = 13;

	private DidPlanAdapter didPlanAdapter;
	private ArrayList<Did> didLists;
	/**
	 * Each list is the same instance handed to its spinner's adapter, so a position from a
	 * selection listener indexes straight into it.
	 */
	private ArrayList<DidPlan> didPlans;
	private ArrayList<DidCity> didCities;
	private ArrayList<DidCountry> didCountries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The credentials are read once, default to empty strings, and are sent with every DID
		// request this fragment builds.
		preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("TEMP_PIN", "");
		// These are resolved here because the listeners and response callbacks compare item names
		// against them.
		selectCountryText = getString(R.string.select_country_text);
		selectCityText = getString(R.string.select_city_text);
		selectPlanText = getString(R.string.select_plan_text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_local_number_buy, container, false);
		// init must run before the country request, because the response callback writes into the
		// spinners that init looks up.
		init(view);
		callDidApi(XMLPostDataCreator.createParamForDIDCountry(username, password));
		return view;
	}

	/**
	 * Passes the parameters to a CallDIDApiTask, with this fragment as its listener, and runs it
	 * on the thread-pool executor.
	 */
	private void callDidApi(HashMap<String, String> hashMap) {
		CallDIDApiTask callDidApiTask = new CallDIDApiTask(hashMap, this, getActivity());
		callDidApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void init(View view) {
		description = (TextView) view.findViewById(R.id.description);
		noteText = (TextView) view.findViewById(R.id.note_text);
		continueButton = (Button) view.findViewById(R.id.continue_button);
		continueButton.setOnClickListener(this);
		selectCityTextView = (TextView) view.findViewById(R.id.select_city_text);
		selectPlanTextView = (TextView) view.findViewById(R.id.select_plan_text);

		// consumes clicks on the root so they do not reach views underneath
		view.findViewById(R.id.root).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		didCountrySpinner = (CustomSpinner) view.findViewById(R.id.did_country_spinner);
		didCountrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// didCountries stays null until the first country response, so selection events
				// before that are ignored.
				if (didCountries != null) {
					DidCountry selectedCountry = didCountries.get(position);
					// The placeholder is selected on purpose after each response, so this check
					// keeps that initial selection from firing a city request.
					if (!selectedCountry.getName().equalsIgnoreCase(selectCountryText)) {
						// The plans are cleared before the new city request, so a plan from the
						// previous country cannot be bought with the new one.
						resetPlan();
						callDIDCityApi(selectedCountry.getID());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		didCitySpinner = (CustomSpinner) view.findViewById(R.id.did_city_spinner);
		didCitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (didCities != null) {
					DidCity city = didCities.get(position);
					// The city placeholder is skipped the same way; only a real city is stored and
					// asked for its plans.
					if (!city.getName().equalsIgnoreCase(selectCityText)) {
						selectedCity = city;
						callDIDPlanApi(city.getCityID());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		didPlanSpinner = (CustomSpinner) view.findViewById(R.id.did_plan_spinner);
		didPlanSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (didPlans != null) {
					DidPlan selectedPlan = didPlans.get(position);
					if (!selectedPlan.getName().equalsIgnoreCase(selectPlanText)) {
						selectedDidPlan = selectedPlan;
						// Here view is the selected row, so only that row's label is recolored;
						// the null check covers a row without that id.
						TextView planNameTextView = (TextView) view.findViewById(R.id.country_name_textview);
						if (planNameTextView != null)
							planNameTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_blue_light));
						description.setText(getString(R.string.description_top_up) + ": " + selectedPlan.getDescription());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		initializeCityAndPlanSpinner();
	}

	private void initializeCityAndPlanSpinner() {
		selectCityTextView.setVisibility(View.VISIBLE);
		selectPlanTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the plan list with a one-item list holding only the prompt entry, and clears the
	 * description and the chosen plan.
	 */
	private void resetPlan() {
		description.setText("");
		selectedDidPlan = null;
		didPlans = new ArrayList<DidPlan>();
		DidPlan selectPlan = new DidPlan();
		selectPlan.setName(selectPlanText);
		didPlans.add(selectPlan);
		didPlanAdapter = new DidPlanAdapter(didPlans);
		didPlanAdapter.showPrice(true);
		didPlanSpinner.setAdapter(didPlanAdapter);
	}

	@Override
	public void onDidCountryResponse(ArrayList<DidCountry> list) {
		// The prompt entry is appended after the real countries and then selected. For example,
		// with 3 countries the placeholder goes at index 3 and setSelection(3) shows it.
		DidCountry selectCountry = new DidCountry();
		selectCountry.setName(selectCountryText);
		// The received list itself is stored and changed, so didCountries and the adapter share
		// the placeholder entry.
		didCountries = list;
		list.add(list.size(), selectCountry);
		CountryAdapter countryAdapter = new CountryAdapter(list);
		didCountrySpinner.setAdapter(countryAdapter);
		didCountrySpinner.setSelection(list.size() - 1);
		didCountrySpinner.setDropDownVerticalOffset(SPINNER_VERTICAL_OFFSET);
	}

	@Override
	public void onDidCityResponse(ArrayList<DidCity> list) {
		// The helper text is hidden once real cities arrive; initializeCityAndPlanSpinner made it
		// visible.
		selectCityTextView.setVisibility(View.GONE);
		DidCity selectCity = new DidCity();
		selectCity.setName(selectCityText);
		didCities = list;
		list.add(list.size(), selectCity);
		CityAdapter cityAdapter = new CityAdapter(list);
		didCitySpinner.setAdapter(cityAdapter);
		didCitySpinner.setSelection(list.size() - 1);
		didCitySpinner.setDropDownVerticalOffset(SPINNER_VERTICAL_OFFSET);
	}

	@Override
	public void onDidPlanResponse(ArrayList<DidPlan> list) {
		selectPlanTextView.setVisibility(View.GONE);
		// This placeholder gets an empty price, unlike the one built in resetPlan, and it sits at
		// the last index like the country and city prompts.
		DidPlan selectPlan = new DidPlan();
		selectPlan.setName(selectPlanText);
		selectPlan.setPrice("");
		list.add(list.size(), selectPlan);
		didPlans = list;
		didPlanAdapter = new DidPlanAdapter(didPlans);
		didPlanAdapter.showPrice(true);
		didPlanSpinner.setAdapter(didPlanAdapter);
		didPlanSpinner.setSelection(list.size() - 1);
		didPlanSpinner.setDropDownVerticalOffset(SPINNER_VERTICAL_OFFSET);
	}

	@Override
	public void onDidListResponse(ArrayList<Did> didLists) {
		this.didLists = didLists;
	}

	@Override
	public void onDidAssignResponse(DidAssign didAssign) {
		// An error code of "0" is success. The status is then compared with the localized
		// did_active and did_pending strings, and any other status shows nothing.
		String errorCode = didAssign.getErrorCode();
		Log.d(TAG, "onDidAssignResponse: error_code " + errorCode);
		if (errorCode.equals("0")) {
			didAssign.getMessage();
			if (!TextUtils.isEmpty(didAssign.getStatus())) {
				if (didAssign.getStatus().equals(getString(R.string.did_active))) {
					// Only the active case shows the number and writes a log entry; the pending
					// case only shows the pending dialog.
					showDIDAssignActiveResponseDialog(didAssign.getDID());
					createLocalNumberLog(didAssign.getDID(), didAssign.getErrorCode());
				} else if (didAssign.getStatus().equals(getString(R.string.did_pending))) {
					showDIDAssignPendingResponseDialog();
				}
			}
		} else {
			// Shows the server's message when one is present, and a generic try-again text
			// otherwise.
			if (!TextUtils.isEmpty(didAssign.getMessage())) {
				Util.showCommonDialogWithDoneButton(getActivity(), getString(R.string.error), didAssign.getMessage());
			} else
				Util.showCommonDialogWithDoneButton(getActivity(), getString(R.string.error), getString(R.string.try_again));
			createLocalNumberLog(didAssign.getDID(), didAssign.getErrorCode());
		}

	}

	/**
	 * Builds a call-log entry with view type 4, stamped with the current time in milliseconds. Its
	 * top-up status is "1" when the error code is "0" and "0" for any other code; the top-up text
	 * fields are left empty.
	 */
	private void createLocalNumberLog(String did, String errorCode) {
		Log.i("LocalNumberBuyFragment", "createLocalNumberLog did = " + did + " errorCode = " + errorCode);

		CallLogEntry entry = new CallLogEntry();
		entry.transactionId = "";
		entry.time = new Date().getTime();
		entry.number = did;
		entry.viewType = 4;
		entry.topUpAmount = "";
		entry.topUpDetails = "";
		entry.topUpValidity = "";
		if (errorCode.equals("0")) {
			entry.topUpStatus = "1";
		} else {
			entry.topUpStatus = "0";
		}
	}

	/**
	 * Public wrappers that turn a country or city id into the matching DID request with the stored
	 * credentials.
	 */
	public void callDIDCityApi(String countryId) {
		callDidApi(XMLPostDataCreator.createParamForDIDCity(username, password, countryId));
	}

	public void callDIDPlanApi(String cityId) {
		callDidApi(XMLPostDataCreator.createParamForDIDPlan(username, password, cityId));
	}

	public void callDIDListApi(String countryId) {
		callDidApi(XMLPostDataCreator.createParamForDIDList(username, password, countryId));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.continue_button) {
			processDidBuy();
		}
	}

	/**
	 * The plan guard runs first, so the analytics event and the confirmation dialog only happen
	 * once a real plan is chosen. The buy itself waits for the dialog's continue button.
	 */
	private void processDidBuy() {
		if (selectedDidPlan == null) {
			Toast.makeText(getActivity(), getString(R.string.please_select_a_plan), Toast.LENGTH_SHORT).show();
			return;
		}
		FirebaseAnalyticsUtil.getInstance(getActivity()).sendLocalNumberContinueEvent(selectedDidPlan.getName(), selectedDidPlan.getDescription(),
				selectedDidPlan.getPlanID(), selectedDidPlan.getPrice());
		showConfirmationDialog();
	}

	private void showConfirmationDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.local_number_confirmation_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final TextView termsText = (TextView) dialog.findViewById(R.id.terms_text);

		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color));
		// This is posted rather than called directly because the setText calls below run first in
		// this same method. When the runnable runs, the text already holds the link span that
		// Html.fromHtml made.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				stripUnderlines(termsText);
			}
		});
		TextView afterFreeTrialTextView = (TextView) dialog.findViewById(R.id.after_free_trial_tv);
		// The plan price is passed through parsePrice before formatting, so a numeric price
		// appears rounded to two places.
		String afterFreeTrialTv = String.format(getString(R.string.after_free_trial), parsePrice(selectedDidPlan.getPrice()));
		afterFreeTrialTextView.setText(afterFreeTrialTv);

		// The Spanish branch differs only by a trailing space after the link.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
			termsText.setText(Html
					.fromHtml(getResources().getString(R.string.signup_terms_text_new) + " <a href=\"https://www.voiceapp.example/terminos.php\" >"
							+ getResources().getString(R.string.signup_terms_text2) + "</a> "));
		else
			termsText.setText(Html
					.fromHtml(getResources().getString(R.string.signup_terms_text_new) + " <a href=\"https://www.voiceapp.example/terminos.php\" >"
							+ getResources().getString(R.string.signup_terms_text2) + "</a>"));

		Button doneButton = (Button) dialog.findViewById(R.id.continue_button);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the buy request, which reads selectedCity and
				// selectedDidPlan as they are at click time.
				dialog.dismiss();
				callLocalNumberBuyApi();
			}
		});
		dialog.show();
	}

	/**
	 * Rounds a numeric price to two places and returns its String.valueOf form. For example,
	 * "4.999" becomes 5.0, giving "5.0". Input that does not parse, including null, is returned
	 * unchanged because the parse exceptions are swallowed.
	 */
	private String parsePrice(String price) {
		try {
			double cost = Double.valueOf(price);
			cost = round(cost, 2);
			price = String.valueOf(cost);
		} catch (NumberFormatException ignored) {
		} catch (IllegalStateException ignored) {
		} catch (NullPointerException ignored) {
		}
		return price;
	}

	/**
	 * Scales by 10^places, rounds to the nearest long, then scales back. For example, 3.14159 with
	 * places 2 gives 314.159, then 314, then 3.14. A negative places value is rejected.
	 */
	private double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	private void callLocalNumberBuyApi() {
		if (selectedCity == null)
			return;
		// selectedDidPlan is non-null here because processDidBuy checked it before opening the
		// confirmation dialog.
		String planID = selectedDidPlan.getPlanID();
		HashMap<String, String> hashMap = XMLPostDataCreator.createParamForDIDBuy(username, password, selectedCity.getCityID(), planID);
		// Unlike callDidApi, this task gets an extra true argument.
		CallDIDApiTask callDIDApiTask = new CallDIDApiTask(hashMap, this, getActivity(), true);
		callDIDApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public interface OnDidAssignResponseDialogDoneClick {
		public void onDoneClick();
	}

	/**
	 * Copies the text into a new SpannableString and swaps each URLSpan for one that keeps the
	 * same URL and range but draws no underline, then sets the text back. Other span types, such
	 * as ClickableSpan, are left as they are.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = new SpannableString(textView.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}

		textView.setText(s);
	}

	/**
	 * Keeps URLSpan's click behaviour and only changes how the link is drawn.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super sets the link color and underline first, so the underline must be cleared
			// after that call; in the reverse order it would come back.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Shows the newly assigned number. Done removes this fragment and asks the host activity to
	 * refresh its DID info, which requires the host to be a LocalNumberActivity. Share opens
	 * ShareDIDFriendsActivity with the number in the "did_number" extra.
	 */
	private void showDIDAssignActiveResponseDialog(final String didNumber) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.local_number_buy_success_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView did = (TextView) dialog.findViewById(R.id.did_number);
		did.setText(didNumber);

		Button doneButton = (Button) dialog.findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// commitAllowingStateLoss lets the removal go through even if the activity has
				// already saved its state, where a plain commit would throw.
				getFragmentManager().beginTransaction().remove(LocalNumberBuyFragment.this).commitAllowingStateLoss();
				((LocalNumberActivity) getActivity()).callDidInfo();
			}
		});

		LinearLayout shareViaSMS = (LinearLayout) dialog.findViewById(R.id.share_via_sms);
		shareViaSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), ShareDIDFriendsActivity.class);
				intent.putExtra("did_number", didNumber);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Shows the pending-assignment dialog. Its done button closes the fragment the same way the
	 * success dialog does, and its text links to the support request.
	 */
	private void showDIDAssignPendingResponseDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.local_number_buy_pending_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		Button doneButton = (Button) dialog.findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getFragmentManager().beginTransaction().remove(LocalNumberBuyFragment.this).commitAllowingStateLoss();
				((LocalNumberActivity) getActivity()).callDidInfo();
			}
		});

		TextView ifItsBeenWhile = (TextView) dialog.findViewById(R.id.if_its_been_while);
		ifItsBeenWhile.setMovementMethod(new LinkMovementMethod());
		String text = ifItsBeenWhile.getText().toString();
		// makes the "call center" part of the text clickable
		int start = text.indexOf(getString(R.string.call_center));
		// The span covers the first occurrence of the call_center string within the dialog's text.
		int end = start + getString(R.string.call_center).length();
		SpannableString spannableString = new SpannableString(text);

		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Tapping the linked words sends a support request, whose reply is handled in
				// onResponse.
				callSupportApi();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Only the color is changed after the default link styling.
				ds.setColor(ContextCompat.getColor(getActivity(), R.color.theme_color));
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stripUnderlines(ifItsBeenWhile);
		ifItsBeenWhile.setText(spannableString);
		dialog.show();
	}

	/**
	 * The support request carries only the username and runs on the platform AsyncTask executor
	 * rather than the one used for the DID tasks.
	 */
	private void callSupportApi() {
		HashMap<String, String> hashMap = XMLPostDataCreator.createParamForCallSup(username);
		CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
		callApiTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onResponse(Object r) {
		// Responses of any other type are ignored. An error code of "1" shows the support_reply
		// text, and any other code shows please_try_later.
		if (r instanceof CallSupResponse) {
			CallSupResponse response = (CallSupResponse) r;
			if (response.getErrorCode().equals("1")) {
				String message = getResources().getString(R.string.support_reply);
				showDialogWithMessage(message);
			} else {
				String message = getResources().getString(R.string.please_try_later);
				showDialogWithMessage(message);
			}
		}
	}

	/**
	 * Reuses the invite alert layout, hides its yes and no buttons, and leaves only a close button
	 * that dismisses the dialog.
	 */
	public void showDialogWithMessage(String message) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.alert_dialog_invite_sms);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);

		TextView alertMessage = (TextView) dialog.findViewById(R.id.alert_text);
		alertMessage.setText(message);
		dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
		dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
		dialog.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
		((Button) dialog.findViewById(R.id.buttonClose)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});

		dialog.show();

	}

	@Override
	public void onDidApiResponse(Object object) {
		if (object == null) {
			return;
		}

	}
}
