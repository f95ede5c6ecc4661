/*
 * Two-step mobile top-up form that drives a request and response exchange through the shared
 * Connector instance. onCreate connects and asks for the country list. Broadcast actions received
 * while the activity is resumed fill the country and operator spinners. The first Next button
 * sends the operator list request for the chosen country. The second sends the amount request. A
 * response whose balanceStatus is "0" opens the confirm screen, and an OK result from it closes
 * this activity. The progress dialog is a static on Connector that each request replaces and each
 * response dismisses.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MobileTopUpActivity extends Activity {
	private TextView topUpAmount=null;
	private TextView mobileNumber=null;
	private Spinner country=null;
	private Spinner operator=null;
	private Spinner serviceType=null;
	private Connector connector=null;
	private Button firstNextButton=null;
	private Button secondNextButton=null;
	private Button backButton=null;
	private ImageButton phonebookButton=null;
	private Handler handler=null;
	/**
	 * 0 while only the country step shows, 1 once the operator and amount part is visible; the
	 * back button reads it to decide between stepping back and finishing.
	 */
	int currentStep=0;
	private LinearLayout lowerLayout =null;
	/**
	 * Orders entries by name using String.compareTo, which is case-sensitive.
	 */
	Comparator<NameID> nameComparator=new Comparator<NameID>() {
		@Override
		public int compare(NameID id1, NameID id2) {
			return id1.getName().compareTo(id2.getName());
		}
	};
	/**
	 * Held as a field because the posted Runnable increments it, and an anonymous class cannot
	 * change a local variable. It is the index of the selected operator in the unsorted
	 * operatorList.
	 */
	int operatorIndex;
	
	private void initViews(){
		handler=new Handler();
		topUpAmount=(EditText) findViewById(R.id.topup_amount);
		mobileNumber=(EditText) findViewById(R.id.mobile_number);
		country=(Spinner) findViewById(R.id.topup_country);
		operator=(Spinner) findViewById(R.id.topup_operator);
		// Each operator selection reloads the service type spinner, looked up by the operator's
		// name.
		operator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				loadServiceTypeData(operator.getSelectedItem().toString());
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		serviceType=(Spinner) findViewById(R.id.topup_service_type);
		secondNextButton=(Button) findViewById(R.id.button_continue);
		firstNextButton=(Button) findViewById(R.id.button_next);
		secondNextButton.setVisibility(View.GONE);
		firstNextButton.setVisibility(View.VISIBLE);
		firstNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stops the move to step 1 until a country list response with at least one country
				// has arrived.
				if(connector.countryListResponse==null || connector.countryListResponse.countryList.size()==0)
					Toast.makeText(MobileTopUpActivity.this, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
				else{
					currentStep=1;
					operator.requestFocus();
					firstNextButton.setVisibility(View.GONE);
					secondNextButton.setVisibility(View.VISIBLE);
					lowerLayout.setVisibility(View.VISIBLE);
					AsyncTask requestOperatorList=new AsyncTask(){
						@Override
						protected void onPreExecute(){
							// onPreExecute runs on the UI thread, so the old shared dialog can be
							// dismissed and replaced here.
							Connector.dialog.dismiss();
							Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "", 
		                    		getString(R.string.please_wait));
		        			Connector.dialog.setCancelable(true);
						}
						@Override
						protected Object doInBackground(Object... arg0) {
							// Reconnects only when needed; the result is checked again below
							// because createConnection may fail.
							if(!connector.isConnected())
								connector.createConnection();
							if(connector.isConnected()){
								// The send is posted to the handler created in initViews, so it
								// runs on the main thread, where the spinner is read.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The country index is a spinner position, which matches
										// countryList because loadCountryData sorted that list in
										// place.
										TopUpEngine.sendTopupOperatorListRequest(connector.getSocket(), 
									    		connector.countryListResponse.password+Connector.userID+Connector.password, 
									    		connector.countryListResponse.countryList.get(country.getSelectedItemPosition()).getId(), 
									    		Connector.userID);
									}
								});
							}
							else{
								Connector.dialog.dismiss();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MobileTopUpActivity.this,
												R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
									}
								});
							}
							return null;
						}
					};
					requestOperatorList.execute("");
					// Country stays locked during step 1 so the operator list keeps matching it;
					// the back button unlocks it.
					country.setEnabled(false);
				}
			}
		});
		
		secondNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){
				if(validate()){
					// Guards against sending before any operator list response has arrived.
					if(connector.operatorListResponse==null){
						Toast.makeText(MobileTopUpActivity.this, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
					}
					else{
						AsyncTask requestTopUpAmount=new AsyncTask(){
							@Override
							protected void onPreExecute(){
								Connector.dialog.dismiss();
								Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "", 
			                    		getString(R.string.please_wait));
								Connector.dialog.setCancelable(true);
								
							}
							@Override
							protected Object doInBackground(Object... arg0) {
								if(!connector.isConnected())
									connector.createConnection();
								if(connector.isConnected()){
									// Reset before each search because the field keeps its value
									// from the previous request.
									operatorIndex=0;
									
										
									handler.post(new Runnable() {
											@Override
											public void run() {
												// Stops at the first operator whose name matches the
												// spinner text, because the spinner shows a sorted
												// copy and its position differs from the list index.
												// Example: with list [B, A] and selection "A", B
												// fails (index 1) and A matches, so the index stays
												// 1. If no name matches, the index ends at the list
												// size.
												for(Iterator<NameID> it=connector.operatorListResponse.operatorList.iterator(); it.hasNext() && !it.next().getName().equals(operator.getSelectedItem().toString()); operatorIndex++);
												TopUpEngine.sendTopupAmountRequest(connector.getSocket(), topUpAmount.getText().toString(), connector.operatorListResponse.operatorList.get(operatorIndex).getId(), 
											    		connector.operatorListResponse.topupTypeList.get(operatorIndex).get(serviceType.getSelectedItemPosition()).getId(), 
											    		Connector.userID, connector.countryListResponse.password+Connector.userID+Connector.password);
											}
										});
								}
								else{
									Connector.dialog.dismiss();
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(MobileTopUpActivity.this,
													R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
										}
									});
								}
								return null;
							}
						};
						requestTopUpAmount.execute("");
					}
				}
			}
		});
		
		backButton=(Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// In step 1 the form returns to step 0 and keeps what was typed; in step 0 the
				// activity closes.
				if(currentStep==1){
					firstNextButton.setVisibility(View.VISIBLE);
					secondNextButton.setVisibility(View.GONE);
					lowerLayout.setVisibility(View.GONE);
					country.setEnabled(true);
					currentStep=0;
				}
				else
					finish();
			}
		});
		
		phonebookButton=(ImageButton) findViewById(R.id.button_phonebook);
		phonebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared first so a pick that yields no number leaves the field empty.
				mobileNumber.setText("");
				ContactWrapper.getInstance().startActivityForResult(MobileTopUpActivity.this, TopUpEngine.PHONEBOOK_REQUEST);
			}
		});
		
		lowerLayout =(LinearLayout)findViewById(R.id.lower_layout);
		// Hidden until the first Next succeeds.
		lowerLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileTopUpActivity.super.onCreate(savedInstanceState);
		setContentView(R.layout.mtu_main);
		
		initViews();
		// Registered for the whole lifetime and removed in onDestroy, so balance and status
		// updates arrive even while paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				 new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		// Must follow initViews, since setBalance and setRegistrationButton post to the handler
		// created there.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
		
		
		// Assigned before the button listeners can run, because they read this field only when
		// clicked.
		connector=Connector.getInstance(MobileTopUpActivity.this);
		AsyncTask requestCountryList=new AsyncTask(){
			@Override
			protected void onPreExecute(){
				Connector.dialog.dismiss();
				Connector.dialog=ProgressDialog.show(MobileTopUpActivity.this, "", 
                		getString(R.string.please_wait), 
                		false, true, new DialogInterface.OnCancelListener() {
                			@Override
                			public void onCancel(DialogInterface dialog) {
                				// Cancelling the first wait closes the activity, because the form
                				// cannot proceed without countries.
                				MobileTopUpActivity.this.finish();
                				Toast.makeText(getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
                			}
                		});
                Connector.dialog.setCancelable(true);
			}
			@Override
			protected Object doInBackground(Object... arg0) {
				connector.createConnection();
				// Clears earlier responses after connecting, so null checks on the response fields
				// reflect this session only.
				connector.resetAllData();
				if(connector.isConnected()){
					// Unlike the later requests, this send runs directly on the background thread.
					TopUpEngine.sendTopupCountryListRequest(connector.getSocket(), Connector.userID);
				}
				else{
					Connector.dialog.dismiss();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
						}
					});
					finish();
				}
				return null;
			}
		};
		requestCountryList.execute("");
	}
	
	@Override
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
		ApplicationState.activityPaused();
	}

	@Override
	protected void onResume() {
		ApplicationState.activityResumed();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
    	// Registered only between onResume and onPause, so responses that arrive while paused are
    	// never handled.
    	this.registerReceiver(receiver, filter);
    	super.onResume();
	}

	@Override
	protected void onPause() {
		this.unregisterReceiver(receiver);
		super.onPause();
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MobileTopUpActivity","BroadcastReceived for action  : "+intent.getAction());
			// Dismissed for every action, because each one ends the pending wait.
			Connector.dialog.dismiss();
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")){
				loadCountryData();
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")){
				loadOperatorData();
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")){
				// Only a status of "0" proceeds to confirmation; any other value shows the
				// server's message and stays on the form.
				if ( !connector.amountResponse.balanceStatus.equals("0")  ){ 
					Toast.makeText(MobileTopUpActivity.this, connector.amountResponse.statusMessage, Toast.LENGTH_LONG).show();				
				}else{
					Intent i=new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
					i.putExtra("mobile", mobileNumber.getText().toString());
					i.putExtra("country_index", country.getSelectedItemPosition());
					int tempPos=0;
					// Same name search as the amount request, giving the index in the unsorted
					// operatorList.
					for(Iterator<NameID> it=connector.operatorListResponse.operatorList.iterator(); it.hasNext() && !it.next().getName().equals(operator.getSelectedItem().toString()); tempPos++);
					// The key string is read by whatever handles the intent, so it must stay
					// exactly as written.
					i.putExtra("opeartor_index", tempPos);
					i.putExtra("service_index", serviceType.getSelectedItemPosition());
					// An OK result comes back through onActivityResult and closes this activity.
					startActivityForResult(i, TopUpEngine.CONFIRM_REQUEST);
				}
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")){
				Log.v("MobileTopUpActivity", "Login failed");
				Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
				// Login failure ends the flow.
				finish();
			}

		}
	};
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// If both keys are present, only the balance update is applied.
				if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")){
					setBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				}
				else if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
					setRegistrationButton(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset on every result, so onCreateDialog never reuses numbers from an earlier pick.
		phoneList=null;
		if (requestCode == TopUpEngine.PHONEBOOK_REQUEST){
			if (resultCode == Activity.RESULT_OK){   
				// Entry 0 is treated as the contact name and the rest as numbers: fewer than 2
				// entries means no number, and exactly 2 means one number, which is filled in
				// directly.
				phoneList=ContactWrapper.getInstance().getNameAndPhoneList(this, data.getData());  
				if(phoneList.size()<2){
					Toast.makeText(getBaseContext(),
	        				R.string.mtu_no_number_found, Toast.LENGTH_SHORT).show();
				}
				else if(phoneList.size()==2){
					mobileNumber.setText(phoneList.get(1));
				}
				else{
					// showDialog keeps the dialog it made first; drop it so this contact's numbers show
					removeDialog(2);
					showDialog(2);
				}
			}
		}
		if(requestCode==TopUpEngine.CONFIRM_REQUEST && resultCode==RESULT_OK){
			finish();
		}
	}
	
	private List<String> phoneList;
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Shows the name as the title and the numbers as items; item k maps to phoneList entry k+1
        // because of the skipped name.
        return new AlertDialog.Builder(MobileTopUpActivity.this)
                .setTitle(phoneList.get(0))
                .setItems(phoneList.subList(1, phoneList.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                    	mobileNumber.setText(phoneList.get(item+1));
                    }
                })
                .create();

    }	
	private void loadCountryData(){
		// Sorts the shared list in place, so spinner positions equal list indices for the operator
		// request and the country_index extra.
		int size=connector.countryListResponse.countryList.size();
		String[] countries=new String[size];
		Collections.sort(connector.countryListResponse.countryList, nameComparator);
		for(int i=0; i<size; i++){
			countries[i] = connector.countryListResponse.countryList.get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    country.setAdapter(adapter);
	}
	
	private void loadOperatorData(){
		int size=connector.operatorListResponse.operatorList.size();
		String[] operators=new String[size];
		// Sorts a copy, so operatorList keeps the order that topupTypeList is parallel to.
		ArrayList<NameID> temp=new ArrayList<NameID>();
		temp.addAll(connector.operatorListResponse.operatorList);
		Collections.sort(temp, nameComparator);
		for(int i=0; i<size; i++){
			operators[i] = temp.get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operators);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    operator.setAdapter(adapter);
	}
	
	@SuppressWarnings("unused")
	private void loadServiceTypeData(int index){
		int size=connector.operatorListResponse.topupTypeList.get(index).size();
		String[] types=new String[size];
		Collections.sort(connector.operatorListResponse.topupTypeList.get(index), nameComparator);
		for(int i=0; i<size; i++){
			types[i] = connector.operatorListResponse.topupTypeList.get(index).get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceType.setAdapter(adapter);
	}
	
	private void loadServiceTypeData(String operatorName){
		int index=0;
		// Same first-match name search as the amount request.
		for(Iterator<NameID> it=connector.operatorListResponse.operatorList.iterator(); it.hasNext() && !it.next().getName().equals(operatorName); index++);
		int size=connector.operatorListResponse.topupTypeList.get(index).size();
		String[] types=new String[size];
		// Not sorted, so the spinner position equals the index into the type list used in the
		// amount request.
		for(int i=0; i<size; i++){
			types[i] = connector.operatorListResponse.topupTypeList.get(index).get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceType.setAdapter(adapter);
	}
	
	@Override
	public void onBackPressed() {
		// Closes any open wait dialog before leaving.
		Connector.dialog.dismiss();
		super.onBackPressed();
	}
	
	/**
	 * Checks only that both fields are non-empty, not the number's format or the amount's value.
	 */
	public boolean validate(){
		if(mobileNumber.getText().toString().equals("")){
			Toast.makeText(this, R.string.please_enter_mobile_number, Toast.LENGTH_LONG).show();
			return false;
		}
		else if(topUpAmount.getText().toString().equals("")){
			Toast.makeText(this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
			return false;
		}
		else
			return true;
	}
	
	public void setBalance(String balance) {
		final CharSequence balanceText = balance;
		
		// Posted to the handler so it can be called from a broadcast or another thread and still
		// update the view on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(com.pushwoosh.R.id.info)).setText(balanceText);			
			}
		});
	}
	
	public void setRegistrationButton(boolean isOnline) {
		final int  imageRes;
		// Chooses the drawable before posting, so the Runnable captures a final value.
		if(isOnline)
			imageRes=R.drawable.active;
		else
			imageRes=R.drawable.inactive;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(imageRes);
			}
		});
	}
}
