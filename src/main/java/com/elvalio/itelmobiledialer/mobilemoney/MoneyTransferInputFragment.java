/*
 * Lets the user pick a country, service type and account type, enter an account number, amount and
 * SMS number, and submit a money transfer amount request. Country names come from
 * MoneyTransferActivity.countryListGlobal. Choosing a country stores its id and starts
 * GetTransactionTypes, which sends a service type request over the shared connector's socket. A
 * "bank_list_action" broadcast then makes the receiver read the connector's
 * sevcieTypeListResponse, fill the service type spinner, and load the account types of the first
 * service type. Submitting copies the fields, shows a progress dialog and starts RequestAmount,
 * which writes the choices into MoneyTransferActivity.moneyTransactionInfo and sends the amount
 * request.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class MoneyTransferInputFragment extends Fragment {

    /****************
     * Variables
     *****************/

    private EditText mAccountNumberEditText;
    private EditText mAmountEditText;
    private EditText mSMSVerificationNumberEditText;
    private Spinner mAccountTypeSpinner;
    private Spinner mCountrySpinner;
    /**
     * Each adapter holds one of the string lists below from initViewElements on. Those lists must
     * be changed in place with clear and add and never replaced, or the spinners would keep
     * showing the old list.
     */
    private ArrayAdapter<String> mAdapterTransactionType;
    private ArrayAdapter<String> mAdapterAccountType;
    private ArrayAdapter <String> mAdapterCountry;
    private Button buttonSubmit;

    private ArrayList<String> countryNames;
    private ArrayList<String> transactionTypes;
    private ArrayList<String> accountTypes;
    private ArrayList<Integer> accountIDs;
    /**
     * These two lists are replaced by the lists from the connector's response. They are read as
     * parallel lists: entry i of accountTypesList holds the account types for service type i.
     */
    private ArrayList<String> serviceTypesList;
    private ArrayList<ArrayList<String>> accountTypesList;

    /**
     * Zero means no country id; GetTransactionTypes sends no request unless this is above zero.
     */
    private int countryCode = 0;
    private int transactionTypeID = 0;
    private int accountTypeID = 0;
    /**
     * Captured from the text fields only when the user submits, and then copied into
     * moneyTransactionInfo.
     */
    private String accountNumber = "";
    private String amount = "";
    private String smsVerificationNumber = "";

    /**
     * Created in onResume on the main thread, so background tasks can post their Toasts to it.
     */
    private Handler handler;

    /**
     * Kept in a static field, so the dialog can be reached without this fragment instance.
     */
    public static ProgressDialog pDMobileMoneyInputFragment;
    private Spinner mServiceTypeSpinner;

    /****************
     * Methods
     *****************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.money_transfer_input_layout, container, false);

        // The lists must exist before initViewElements, because the adapters are built on these
        // same list objects.
        countryNames = new ArrayList<>();
        transactionTypes = new ArrayList<>();
        accountTypes = new ArrayList<>();
        accountIDs = new ArrayList<>();
        serviceTypesList = new ArrayList<>();
        accountTypesList = new ArrayList<>();

        initViewElements(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();

        IntentFilter hotlineListActionFilter = new IntentFilter();
        hotlineListActionFilter.addAction("bank_list_action");
        hotlineListActionFilter.addAction("counrty_list_action");
        hotlineListActionFilter.addAction("login_success_action");
        // Registered on each resume and unregistered in onPause, so the receiver only acts while
        // the fragment is in the foreground.
        getActivity().registerReceiver(receiver, hotlineListActionFilter);

        // The country list is rebuilt before resetValues, so the countryCode it reads matches the
        // refreshed spinner.
        populateCountryNameList();

        resetValues();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());

            // The action string decides which list is rebuilt; both country actions are handled
            // the same way.
            if (intent.getAction().equals("bank_list_action")) {
                serviceTypesList = MoneyTransferActivity.mobileMoneyConnector.sevcieTypeListResponse.serviceTypeList;
                accountTypesList = MoneyTransferActivity.mobileMoneyConnector.sevcieTypeListResponse.accountTypeList;
                // Rebuilds the service types, and through them the account types, from the lists
                // just taken from the response.
                populateTransactionTypeList();
            }
            else if (intent.getAction().equals("counrty_list_action")) {
                populateCountryNameList();
                mAdapterCountry.notifyDataSetChanged();
            }
            else if (intent.getAction().equals("login_success_action")) {
                populateCountryNameList();
                mAdapterCountry.notifyDataSetChanged();
            }
        }
    };

    /**
     * Copies the names in order, so spinner position i always names countryListGlobal entry i.
     * Both the country listener and resetValues depend on that match when they turn a position
     * into an id.
     */
    private void populateCountryNameList(){

        countryNames.clear();

        for(int i=0; i< MoneyTransferActivity.countryListGlobal.size(); i++){
            countryNames.add(MoneyTransferActivity.countryListGlobal.get(i).getName());
        }

        mAdapterCountry.notifyDataSetChanged();
        mCountrySpinner.setSelection(0);
    }

    /**
     * The account type list is cleared here too, so an empty reply leaves no account types from an
     * earlier country. When at least one service type exists, the first one's account types are
     * loaded directly instead of waiting for the service spinner's listener.
     */
    private void populateTransactionTypeList(){

        transactionTypes.clear();
        accountTypes.clear();
        accountIDs.clear();

        if(serviceTypesList != null && serviceTypesList.size() > 0){

            for (int i = 0; i < serviceTypesList.size(); i++) {
                transactionTypes.add(serviceTypesList.get(i));
            }
        }

        mAdapterTransactionType.notifyDataSetChanged();
        mAdapterAccountType.notifyDataSetChanged();
        mServiceTypeSpinner.setSelection(0);
        if (transactionTypes.size() > 0) {
            populateAccountTypeList(transactionTypes.get(0));
        }
    }

    /**
     * Finds the first service type equal to serviceType and shows the account types stored at the
     * same index. For example, with serviceTypesList ["A","B"] and accountTypesList
     * [["x"],["y","z"]], "B" gives index 1 and the spinner shows "y" and "z".
     */
    private void populateAccountTypeList(String serviceType){

        accountTypes.clear();
        accountIDs.clear();

        int index = -1;
        for(int i = 0 ; i < serviceTypesList.size(); i++){
            if(serviceTypesList.get(i).equals(serviceType)){
                index = i;
                break;
            }
        }

        // If no service type matches, a Toast is shown and the account type spinner is left
        // cleared but not refreshed.
        if(index == -1){
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        }
        else{

            if(accountTypesList != null && accountTypesList.size() > 0){
                ArrayList<String> list = accountTypesList.get(index);

                if(list.size() > 0){

                    for(int i = 0; i < list.size(); i++){
                        accountTypes.add(list.get(i));
                    }
                }
            }

            mAdapterAccountType.notifyDataSetChanged();
            mAccountTypeSpinner.setSelection(0);
        }
    }

    /**
     * Clears the stored values and text fields, except that countryCode is taken from the country
     * spinner's current selection. The spinner selections are left as they are.
     */
    private void resetValues(){
        // An empty spinner gives position -1, which fails the range check, so countryCode becomes
        // 0 and no service type request is sent.
        int countryPosition = mCountrySpinner.getSelectedItemPosition();
        countryCode = (countryPosition >= 0 && countryPosition < MoneyTransferActivity.countryListGlobal.size())
                ? MoneyTransferActivity.countryListGlobal.get(countryPosition).getId() : 0;
        transactionTypeID = 0;
        accountTypeID = 0;
        accountNumber = "";
        amount = "";
        smsVerificationNumber = "";

        mAccountNumberEditText.setText("");
        mAmountEditText.setText("");
        mSMSVerificationNumberEditText.setText("");
    }

    private void getTransactionTypesList() {
        GetTransactionTypes getTransactionTypes = new GetTransactionTypes();
        getTransactionTypes.execute();
    }

    public void requestAmount(){
        RequestAmount requestAmount = new RequestAmount();
        requestAmount.execute();
    }

    /**
     * Runs on a background thread, because it may open the socket connection and write to it.
     */
    private class RequestAmount extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            if (MoneyTransferActivity.mobileMoneyConnector.isConnected() == false) {
                MoneyTransferActivity.mobileMoneyConnector.createConnection();
            }
            // Checked again instead of using an else, so the request still goes out when
            // createConnection succeeds in the same pass.
            if (MoneyTransferActivity.mobileMoneyConnector.isConnected() == true) {

                // Both shared objects are reset before being filled, so no value from an earlier
                // request stays behind.
                MoneyTransferActivity.amountResponse.resetAmountResponse();
                MoneyTransferActivity.moneyTransactionInfo.resetMoneyTransactionInfo();
                setMoneyTransferInfo();

                // The country id is sent as text, so for example 5 becomes "5". The service and
                // account types are sent as the selected spinner strings, and the amount as typed.
                ConnectionEngine.sendAmountRequest(
                        MoneyTransferActivity.mobileMoneyConnector.getSocket(),
                        MobileMoneyConnector.userID,
                        MobileMoneyConnector.password,
                        ""+countryCode,
                        mServiceTypeSpinner.getSelectedItem().toString(),
                        mAccountTypeSpinner.getSelectedItem().toString(),
                        mAmountEditText.getText().toString());
            } else {
                MobileMoneyConnector.dialog.dismiss();
                // A Toast has to be shown on the main thread, so it is posted through the handler
                // and not shown from doInBackground.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
    }

    private void setMoneyTransferInfo(){
        MoneyTransferActivity.moneyTransactionInfo.setCountryId(""+countryCode);
        MoneyTransferActivity.moneyTransactionInfo.setAccountTypeID(mAccountTypeSpinner.getSelectedItem().toString());
        MoneyTransferActivity.moneyTransactionInfo.setServiceTypeID(mServiceTypeSpinner.getSelectedItem().toString());
        MoneyTransferActivity.moneyTransactionInfo.setAmount(mAmountEditText.getText().toString());
        MoneyTransferActivity.moneyTransactionInfo.setMobileAccountNumber(accountNumber);
        MoneyTransferActivity.moneyTransactionInfo.setSmsNotificationNumber(smsVerificationNumber);
    }

    /**
     * Sends the service type request for the current countryCode. The result is handled only when
     * the "bank_list_action" broadcast comes in, not in onPostExecute.
     */
    private class GetTransactionTypes extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            if (MoneyTransferActivity.mobileMoneyConnector.isConnected() == false) {
                MoneyTransferActivity.mobileMoneyConnector.createConnection();
            }
            if (MoneyTransferActivity.mobileMoneyConnector.isConnected() == true) {

                if(countryCode > 0){
                    ConnectionEngine.sendServiceTypeRequest(
                            MoneyTransferActivity.mobileMoneyConnector.getSocket(),
                            MobileMoneyConnector.userID,
                            MobileMoneyConnector.password,
                            ""+countryCode);
                }
            } else {
                MobileMoneyConnector.dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private void initViewElements(View root) {
        mCountrySpinner = (Spinner) root.findViewById(R.id.mobile_money_country);
        mServiceTypeSpinner = (Spinner) root.findViewById(R.id.mobile_money_service_type);
        mAccountTypeSpinner = (Spinner) root.findViewById(R.id.mobile_money_account_type);
        mAccountNumberEditText = (EditText) root.findViewById(R.id.mobile_money_account_number);
        mAmountEditText = (EditText) root.findViewById(R.id.mobile_money_amount);
        mSMSVerificationNumberEditText = (EditText) root.findViewById(R.id.mobile_money_sms_number);
        buttonSubmit = (Button) root.findViewById(R.id.mobile_money_submit);

        mAdapterCountry = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        mAdapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(mAdapterCountry);
        mAdapterTransactionType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, transactionTypes);
        mAdapterTransactionType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServiceTypeSpinner.setAdapter(mAdapterTransactionType);
        mAdapterAccountType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accountTypes);
        mAdapterAccountType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountTypeSpinner.setAdapter(mAdapterAccountType);

        // When a country is selected, its position indexes countryListGlobal to get the id, and a
        // new service type request is started.
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryCode = MoneyTransferActivity.countryListGlobal.get(position).getId();
                getTransactionTypesList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mServiceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The service spinner's position indexes transactionTypes, because that list is
                // the one its adapter shows.
                populateAccountTypeList(transactionTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting before both service and account types are loaded does nothing. This
                // also keeps the later getSelectedItem().toString() calls from running on null.
                if (mServiceTypeSpinner.getSelectedItem() == null || mAccountTypeSpinner.getSelectedItem() == null) {
                    return;
                }
                accountNumber = mAccountNumberEditText.getText().toString();
                amount = mAmountEditText.getText().toString();
                smsVerificationNumber = mSMSVerificationNumberEditText.getText().toString();
                // The dialog is shown before the request starts. It can be cancelled, so the user
                // is not stuck if no reply comes.
                pDMobileMoneyInputFragment = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
                pDMobileMoneyInputFragment.setCancelable(true);
                requestAmount();
            }
        });
    }
}
