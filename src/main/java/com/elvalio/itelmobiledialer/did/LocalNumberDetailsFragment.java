/*
 * Shows one local number's details and offers actions that depend on its status: change plan,
 * renew, cancel and share by SMS. The details come from a DidInfo in the arguments, and the status
 * text, compared with localised strings, picks the status icon and which buttons are visible.
 * Change plan opens LocalNumberChangePlanFragment on top of this one, share opens
 * ShareDIDFriendsActivity, and renew sends a request answered with a DidRenew. Cancelling runs as
 * a chain through onResponse: confirmation, a DID info request, a plan-selection request for that
 * number, and then a plan change to CANCEL_PLAN_ID if the list offers it. Every request reports
 * back to the single onResponse, which dispatches on the response's runtime type.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.responsemodels.DidChangePlan;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.responsemodels.DidRenew;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountryCodesSpanish;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LocalNumberDetailsFragment extends Fragment implements View.OnClickListener, OnApiResponseListener {
    private static final String TAG = "LocalNumberDetailsFragm";
    /**
     * Plan ID looked for in the plan-selection list and sent as the target plan by
     * callCancelDIDApi.
     */
    private static final String CANCEL_PLAN_ID = "CANPLAN";
    private SharedPreferences preferences;
    /**
     * Username and PIN, read from preferences in onCreate, are sent with every request this
     * fragment makes.
     */
    private String username;

    private String password;
    private TextView didNumber, didCountry, didCity, didPlan, description;
    private ImageView countryFlag, statusIcon;
    private TextView validity, status;
    private Button changeMyPlan, renewMyPlan, cancelMyPlan;
    private LinearLayout shareViaSMS;
    /**
     * Taken from the arguments; the share, renew and change-plan handlers all read it, so it must
     * be non-null when they run.
     */
    private DidInfo didInfo;
    /**
     * Set by the DidInfo step of the cancel chain; callCancelDIDApi reads its number, so a DidInfo
     * response must arrive first.
     */
    private DidInfo updatedDidInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_number_details, container, false);
        init(view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            didInfo = (DidInfo) bundle.getSerializable("did_info");
            if (didInfo != null) {
                Log.d(TAG, "onCreate: " + didInfo.getDID());
                setValue(didInfo);
            }
        }
        return view;
    }

    private void setValue(DidInfo didInfo) {
        // On screens 480 wide or less, the number's text is shrunk to 14 sp so it fits.
        if (RootActivity.SCREEN_WIDTH <= 480) {
            didNumber.setTextSize(14);
        }
        didNumber.setText(didInfo.getDID());
        didCity.setText(didInfo.getCity());
        description.setText(getString(R.string.description_top_up) + ": " + didInfo.getPlan());
        didCountry.setText(didInfo.getCountry());
        didPlan.setText(didInfo.getPlan());
        setCountryFlag(didInfo);
        validity.setText(didInfo.getExpires());
        status.setText(didInfo.getStatus());
        // The server's status text is matched case-insensitively against localised resources, so a
        // status that doesn't equal the current locale's text matches nothing.
        setStatusIcon(didInfo.getStatus());
        // For a status none of the checks match, including canceled, the button visibility stays
        // as the layout defines it.
        changeUiForStatus(didInfo.getStatus());

    }

    /**
     * If the status matches none of the four strings, the icon from the layout is left as it is.
     */
    private void setStatusIcon(String didStatus) {
        if (didStatus.equalsIgnoreCase(getString(R.string.did_expired))) {
            statusIcon.setImageResource(R.drawable.expired_icon);
        } else if (didStatus.equalsIgnoreCase(getString(R.string.did_activated))) {
            statusIcon.setImageResource(R.drawable.activated_icon);
        } else if (didStatus.equalsIgnoreCase(getString(R.string.did_canceled))) {
            statusIcon.setImageResource(R.drawable.canceled_icon);
        } else if (didStatus.equalsIgnoreCase(getString(R.string.did_pending))) {
            statusIcon.setImageResource(R.drawable.pending_icon);
        }
    }

    private void changeUiForStatus(String didStatus) {
        if (didStatus.equalsIgnoreCase(getString(R.string.did_expired))) {
            changeMyPlan.setVisibility(View.VISIBLE);
            renewMyPlan.setVisibility(View.VISIBLE);
            cancelMyPlan.setVisibility(View.GONE);
            shareViaSMS.setVisibility(View.GONE);
        } else if (didStatus.equalsIgnoreCase(getString(R.string.did_activated))) {
            cancelMyPlan.setVisibility(View.GONE);
            renewMyPlan.setVisibility(View.GONE);
            changeMyPlan.setVisibility(View.VISIBLE);
            shareViaSMS.setVisibility(View.VISIBLE);
        } else if (didStatus.equalsIgnoreCase(getString(R.string.did_pending))) {
            changeMyPlan.setVisibility(View.VISIBLE);
            renewMyPlan.setVisibility(View.GONE);
            cancelMyPlan.setVisibility(View.GONE);
            shareViaSMS.setVisibility(View.GONE);
        }
    }

    private void setCountryFlag(DidInfo didInfo) {
        // When the device language is es, the country name is looked up in the Spanish flag table,
        // and otherwise in CountryCodes.
        String langCode = Locale.getDefault().getLanguage();

        if (langCode.equalsIgnoreCase("es")) {
            countryFlag.setImageResource(CountryCodesSpanish.getActualCountryFlag(didInfo.getCountry()));
        } else {
            countryFlag.setImageResource(CountryCodes.getActualCountryFlag(didInfo.getCountry()));
        }
    }

    private void init(View view) {
        didNumber = view.findViewById(R.id.did_number);
        didCountry = view.findViewById(R.id.did_country);
        didCity = view.findViewById(R.id.did_city);
        didPlan = view.findViewById(R.id.did_plan);
        description = view.findViewById(R.id.description);
        countryFlag = view.findViewById(R.id.did_flag);
        validity = view.findViewById(R.id.valid_until);
        status = view.findViewById(R.id.status);
        statusIcon = view.findViewById(R.id.status_icon);
        changeMyPlan = view.findViewById(R.id.change_my_plan);
        renewMyPlan = view.findViewById(R.id.renew_my_plan);
        cancelMyPlan = view.findViewById(R.id.cancel_my_plan);
        shareViaSMS = view.findViewById(R.id.share_via_sms);
        // All four views share this fragment's onClick, which tells them apart by identity.
        cancelMyPlan.setOnClickListener(this);
        shareViaSMS.setOnClickListener(this);
        renewMyPlan.setOnClickListener(this);
        changeMyPlan.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (view == cancelMyPlan) {
            showConfirmationDialogToCancelPlan();
        } else if (view == shareViaSMS) {
            Intent intent = new Intent(getActivity(), ShareDIDFriendsActivity.class);
            // Only the number is passed on, under the key did_number.
            intent.putExtra("did_number", didInfo.getDIDNumber());
            startActivity(intent);
        } else if (view == renewMyPlan) {
            callRenewApi();
        } else if (view == changeMyPlan) {
            goToChangeMyPlanFragment();
        }
    }

    private void goToChangeMyPlanFragment() {
        LocalNumberChangePlanFragment localNumberChangePlanFragment = new LocalNumberChangePlanFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("did_info", didInfo);
        localNumberChangePlanFragment.setArguments(bundle);
        // Uses add rather than replace, so this fragment stays underneath. The change-plan
        // fragment later removes a fragment tagged tag_local_number_details_fragment as well.
        getFragmentManager().beginTransaction().add(com.google.android.material.R.id.container, localNumberChangePlanFragment, "local_number_change_plan_fragment_tag").commitAllowingStateLoss();
    }

    private void callRenewApi() {
        // The reply arrives as a DidRenew and is handled in onResponse.
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamsForRenewDID(username, password, didInfo.getDIDNumber());
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showConfirmationDialogToCancelPlan() {
        final Dialog topUpDialog = new Dialog(getActivity());
        topUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        topUpDialog.setContentView(R.layout.cancel_plan_confirmation_dialog);
        topUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Tapping outside the dialog dismisses it without cancelling anything.
        topUpDialog.setCanceledOnTouchOutside(true);
        TextView alertText = topUpDialog.findViewById(R.id.alert_text);
        TextView alertTitle = topUpDialog.findViewById(R.id.alert_title);

        Button buttonYes = topUpDialog.findViewById(R.id.buttonYes);
        Button buttonNo = topUpDialog.findViewById(R.id.buttonNo);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpDialog.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only starts the asynchronous chain; the cancel request itself is sent later,
                // from onResponse.
                cancelDID();
                topUpDialog.dismiss();
            }
        });

        if (!getActivity().isFinishing()) {
            topUpDialog.show();
        }
    }

    // Cancelling first reloads the DID info, then the plan selection; the cancel request follows once the cancel plan is offered
    private void cancelDID() {
        callDidInfo();
    }

    private void callCancelDIDApi() {
        // The reply arrives as a DidChangePlan, which goes to showDIDCancelledMessage.
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForChangingPlan(username, password, updatedDidInfo.getDIDNumber(), CANCEL_PLAN_ID);
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callDidInfo() {
        // The reply arrives as a DidInfo, which starts the next step of the cancel chain.
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForDIDInfo(username, password);
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onResponse(Object response) {
        if (response instanceof DidInfo) {
            // Stored so that callCancelDIDApi can use this fresh number instead of the one from
            // the arguments.
            updatedDidInfo = (DidInfo) response;
            Log.d(TAG, "onResponse: did number " + updatedDidInfo.getDIDNumber());
            callDIDPlanChangeSelectionApi(updatedDidInfo.getDIDNumber());
        } else if (response instanceof ArrayList) {
            ArrayList<DidPlan> didPlans = (ArrayList<DidPlan>) response;
            // callCancelDIDApi is called once for each entry whose ID matches. If nothing matches,
            // the chain stops without any message.
            for (DidPlan dp : didPlans) {
                if (dp.getPlanID().equalsIgnoreCase(CANCEL_PLAN_ID)) {
                    callCancelDIDApi();
                }
            }
        } else if (response instanceof DidChangePlan) {
            final DidChangePlan didChangePlan = (DidChangePlan) response;
            // Both outcomes show the same dialog, which picks its title and close behaviour from
            // the error code.
            if (didChangePlan.getErrorCode().equalsIgnoreCase("0")) {

                showDIDCancelledMessage(didChangePlan);
            } else {
                showDIDCancelledMessage(didChangePlan);

            }
        } else if (response instanceof DidRenew) {
            DidRenew didRenew = (DidRenew) response;
            // Error code "0" means success. In both cases the dialog only closes, and the fragment
            // stays open with its old details.
            if (didRenew.getErrorCode().equals("0")) {
                Util.showCommonDialogWithDoneButtonWithResponse(getActivity(), getString(R.string.success), didRenew.getMessage(),
                        new Util.OnDoneButtonClickListener() {
                            @Override
                            public void onDoneClick() {

                            }
                        });
            } else {
                Util.showCommonDialogWithDoneButtonWithResponse(getActivity(), getString(R.string.failed), didRenew.getMessage(),
                        new Util.OnDoneButtonClickListener() {
                            @Override
                            public void onDoneClick() {

                            }
                        });
            }
        }
    }

    /**
     * Titles the dialog success or failed from the error code. The close button dismisses it and,
     * only on code "0", removes this fragment.
     */
    private void showDIDCancelledMessage(final DidChangePlan didChangePlan) {
        final Dialog topUpDialog = new Dialog(getActivity());
        topUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        topUpDialog.setContentView(R.layout.top_up_failed_messages_layout);
        topUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        topUpDialog.setCanceledOnTouchOutside(true);

        TextView alertText = topUpDialog.findViewById(R.id.alert_text);
        alertText.setText(didChangePlan.getMessage());

        TextView alertTitle = topUpDialog.findViewById(R.id.alert_title);
        if (didChangePlan.getErrorCode().equals("0"))
            alertTitle.setText(getString(R.string.success));
        else alertTitle.setText(getString(R.string.failed));
        Button dialogButton = topUpDialog.findViewById(R.id.buttonClose);
        dialogButton.setVisibility(View.VISIBLE);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpDialog.dismiss();
                if (didChangePlan.getErrorCode().equals("0"))
                    finishFragment();
            }
        });

        // The dialog is not shown while the activity is finishing.
        if (!getActivity().isFinishing()) {
            topUpDialog.show();
        }


    }

    private void finishFragment() {
        // Removes only this fragment; it does not reload any DID data.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

    }

    /**
     * Same request the change-plan fragment uses for its plan list; the reply is an ArrayList
     * handled by the CANCEL_PLAN_ID loop.
     */
    private void callDIDPlanChangeSelectionApi(final String didNumber) {
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForChangeSel(username, password, didNumber);
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
