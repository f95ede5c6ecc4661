/*
 * Shows a local number's current details and lets the user pick a new plan for it and submit the
 * change. On view creation it reads a DidInfo from the arguments, fills the country, city and
 * description fields, and requests the plan list for that number. The list comes back through
 * onResponse, which appends a placeholder entry and binds the list to the spinner with the
 * placeholder selected. Picking a real plan in the spinner stores it, and the continue button
 * sends the change request with that plan's ID. A DidChangePlan reply with error code "0" leads,
 * once the dialog's done button is tapped, to removing this fragment and the details fragment and
 * asking the host activity to reload its DID info.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.OnApiResponseListener;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.customview.CustomSpinner;
import com.elvalio.itelmobiledialer.dialer.LocalNumberActivity;
import com.elvalio.itelmobiledialer.responsemodels.DidChangePlan;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalNumberChangePlanFragment extends Fragment implements View.OnClickListener, OnApiResponseListener {

    private static final String TAG = "LocalNumberChangePlanFr";
    private static final int SPINNER_VERTICAL_OFFSET = 13;
    private SharedPreferences preferences;
    /**
     * Credentials read from preferences in onCreate, defaulting to empty strings, and sent with
     * both requests this fragment makes.
     */
    private String username, password;
    private CustomSpinner didPlanSpinner;
    private TextView didCountry, didCity, description;
    /**
     * Taken from the arguments; callChangeDIDApi reads its number, so it must be set before
     * continue can send anything.
     */
    private DidInfo didInfo;
    /**
     * Server plan list plus a trailing placeholder; it stays null until the list response arrives,
     * and the spinner listener ignores selections until then.
     */
    private ArrayList<DidPlan> didPlans;
    private DidPlanAdapter didPlanAdapter;
    /**
     * Null until the user picks a real plan, because the placeholder is never stored here; while
     * it is null, continue sends nothing.
     */
    private DidPlan selectedDidPlan;
    private Button continueButton;
    /**
     * Label of the placeholder entry, which the spinner listener also uses to recognise that entry
     * by a case-insensitive name match.
     */
    private String selectPlanText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file the details fragment reads, so both fragments send the same
        // username and PIN.
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("TEMP_PIN", "");
        selectPlanText = getString(R.string.select_plan_text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_number_change_plan, container, false);
        // Must run before setValue, which writes into the views that init looks up.
        init(view);
        Bundle bundle = getArguments();
        // Without arguments or a did_info entry, nothing is filled and no plan list is requested,
        // so the spinner stays empty and continue does nothing.
        if (bundle != null) {
            didInfo = (DidInfo) bundle.getSerializable("did_info");

            if (didInfo != null) {
                Log.d(TAG, "onCreate: " + didInfo.getDIDNumber());
                setValue(didInfo);
                // The plan list returns asynchronously and is handled by the ArrayList branch of
                // onResponse.
                callDIDPlanSelectionApi(didInfo.getDIDNumber());
            }

        }
        return view;
    }

    private void callDIDPlanSelectionApi(final String didNumber) {
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForChangeSel(username, password, didNumber);
        // This fragment is passed as the listener, so the result reaches onResponse.
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setValue(DidInfo didInfo) {
        didCity.setText(didInfo.getCity());
        // Shows the current plan until a spinner selection replaces it with the chosen plan's
        // description.
        description.setText(getString(R.string.description) + ": " + didInfo.getPlan());
        didCountry.setText(didInfo.getCountry());
    }

    private void init(View view) {
        didCountry = view.findViewById(R.id.did_country);
        didCity = view.findViewById(R.id.did_city);
        description = view.findViewById(R.id.description);
        didPlanSpinner = view.findViewById(R.id.did_plan_spinner);
        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        // This listener also fires when onResponse selects the placeholder; the name check below
        // makes that selection a no-op.
        didPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (didPlans != null) {
                    // The position indexes didPlans directly because the adapter is built from
                    // that same list, placeholder included.
                    DidPlan dp = didPlans.get(position);
                    // Choosing the placeholder changes nothing. For example, if plan A is picked
                    // and the user then picks the placeholder, selectedDidPlan stays A and
                    // continue still submits A.
                    if (!dp.getName().equalsIgnoreCase(selectPlanText)) {
                        selectedDidPlan = dp;
                        // Colours the text of the selected row, but only if the row layout has
                        // that id.
                        TextView textView = view.findViewById(R.id.country_name_textview);
                        if (textView != null) {
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_color_blue_light));
                        }
                        description.setText(getString(R.string.description) + ": " + dp.getDescription());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // The continue button is the only view this fragment registers as a click listener.
        if (view == continueButton) {
            callChangeDIDApi();
        }
    }

    private void callChangeDIDApi() {
        // No request is sent until a real plan has been chosen.
        if (selectedDidPlan == null) {
            return;
        }
        // The reply arrives as a DidChangePlan and is handled in onResponse.
        HashMap<String, String> hashMap = XMLPostDataCreator.createParamForChangingPlan(username, password, didInfo.getDIDNumber(), selectedDidPlan.getPlanID());
        CallApiTask callApiTask = new CallApiTask(getActivity(), hashMap, true, this);
        callApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResponse(Object response) {
        // Replies are told apart by runtime type: the plan list arrives as an ArrayList and is
        // cast without a check.
        if (response instanceof ArrayList) {
            didPlans = (ArrayList<DidPlan>) response;
            Log.d(TAG, "onResponse: " + didPlans.size());
            // Placeholder entry shown as the initial "select plan" choice
            DidPlan didPlan = new DidPlan();
            didPlan.setName(selectPlanText);
            didPlan.setPrice("");
            // Inserting at size() appends, so the placeholder is last. With 3 server plans it
            // lands at index 3, and setSelection(3) below selects it.
            didPlans.add(didPlans.size(), didPlan);
            didPlanAdapter = new DidPlanAdapter(didPlans);
            didPlanAdapter.showPrice(false);
            didPlanSpinner.setAdapter(didPlanAdapter);
            // Starts on the placeholder so no plan counts as chosen until the user picks one.
            didPlanSpinner.setSelection(didPlans.size() - 1);
            didPlanSpinner.setDropDownVerticalOffset(SPINNER_VERTICAL_OFFSET);
        } else if (response instanceof DidChangePlan) {
            final DidChangePlan didChangePlan = (DidChangePlan) response;
            // Error code "0" means success, and only then does the done button close the
            // fragments; any other code shows the server message and leaves the screen open.
            if (didChangePlan.getErrorCode().equalsIgnoreCase("0")) {
                Util.showCommonDialogWithDoneButtonWithResponse(getActivity(), getString(R.string.success), didChangePlan.getMessage(),
                        new Util.OnDoneButtonClickListener() {
                            @Override
                            public void onDoneClick() {
                                finishFragment();
                            }
                        });
            } else {
                Util.showCommonDialogWithDoneButtonWithResponse(getActivity(), getString(R.string.failed),
                        didChangePlan.getMessage(), new Util.OnDoneButtonClickListener() {
                            @Override
                            public void onDoneClick() {

                            }
                        });
            }

        } else if (response instanceof ResponseError) {
            // A request error shows its message, and the fragment stays open.
            Util.showCommonDialogWithDoneButtonWithResponse(getActivity(), getString(R.string.failed),
                    ((ResponseError) response).getMessage(), new Util.OnDoneButtonClickListener() {
                        @Override
                        public void onDoneClick() {

                        }
                    });
        }
    }

    /**
     * Builds a title-less dialog with the given message and an empty title. Its close button
     * dismisses the dialog and, if finishFragment is true, also runs finishFragment.
     */
    private void showDIDCancelledMessage(String message, final boolean finishFragment) {
        final Dialog topUpDialog = new Dialog(getActivity());
        topUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        topUpDialog.setContentView(R.layout.top_up_failed_messages_layout);
        topUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        topUpDialog.setCanceledOnTouchOutside(true);

        TextView alertText = topUpDialog.findViewById(R.id.alert_text);
        alertText.setText(message);

        TextView alertTitle = topUpDialog.findViewById(R.id.alert_title);
        alertTitle.setText("");

        Button dialogButton = topUpDialog.findViewById(R.id.buttonClose);
        dialogButton.setVisibility(View.VISIBLE);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUpDialog.dismiss();
                if (finishFragment) {
                    finishFragment();
                }
            }
        });

        // The dialog is not shown while the activity is finishing, since it would have no live
        // window to attach to.
        if (!getActivity().isFinishing()) {
            topUpDialog.show();
        }
    }

    private void finishFragment() {
        // Removes this fragment, then the fragment tagged tag_local_number_details_fragment, then
        // has the host reload its DID info. The cast requires the host to be a
        // LocalNumberActivity.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        Fragment pendingFragment = getFragmentManager().findFragmentByTag("tag_local_number_details_fragment");
        getFragmentManager().beginTransaction().remove(pendingFragment).commitAllowingStateLoss();
        ((LocalNumberActivity) getActivity()).callDidInfo();
    }
}
