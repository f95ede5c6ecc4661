/*
 * Lets the user choose between credit card and PayPal recharge and opens the matching screen. The
 * header shows the balance and status text cached in shared preferences and reads them again on
 * every resume. Two toggle buttons stay mutually exclusive through their change listeners, and
 * tapping either image flips its toggle. Continue opens the activity for whichever toggle is
 * checked.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.mobiledialer.dialer.R;

public class RechargeCreditCardOtherActivity extends Activity {
	TextView balanceTv = null;
	TextView statusTv = null;
	Button continueButton;
	ToggleButton creditCardToggle = null;
	ToggleButton paypalToggle = null;
	
	 private SharedPreferences preferences;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tigo_creditcard_others);
        
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        
        balanceTv = (TextView) findViewById(R.id.tv_header_balance);
		// The cached balance is stored as HTML and rendered through Html.fromHtml; it is empty if
		// nothing has been cached.
		balanceTv.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
		
		statusTv = (TextView) findViewById(R.id.status);
		statusTv.setText(preferences.getString("display_status", ""));
		
		creditCardToggle = (ToggleButton) findViewById(R.id.tb_creditcard);
		creditCardToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				creditCardToggleAction(isChecked);
			}
		});
		
		paypalToggle = (ToggleButton) findViewById(R.id.tb_paypal);
		paypalToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				paypalToggleAction(isChecked);
			}
		});
		
		// Checking the card toggle fires its listener, which unchecks PayPal, so the screen opens
		// with credit card selected.
		creditCardToggle.setChecked(true);
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		ImageView creditCardImage = (ImageView) findViewById(R.id.creditcard_image);  
		ImageView paypalImage = (ImageView) findViewById(R.id.paypal_image);
		
		// Flips the toggle; the toggle's listener then keeps the other one in step.
		creditCardImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToggleButton tb1 = (ToggleButton) findViewById(R.id.tb_creditcard);
				
				if (tb1.isChecked()) {
					tb1.setChecked(false);
				} else {
					tb1.setChecked(true);
				}
				
			}
		});
		
		paypalImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToggleButton tb1 = (ToggleButton) findViewById(R.id.tb_paypal);
				
				if (tb1.isChecked()) {
					tb1.setChecked(false);
				} else {
					tb1.setChecked(true);
				}
				
			}
		});
		
		continueButton = (Button) findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleContinueButton();
			}
		});
        
	}
	
	@Override
	protected void onResume() {
		// Reading the preferences again on resume shows any balance or status saved while this
		// screen was in the background.
		if (balanceTv != null ) {
			balanceTv.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
		}
		
		if (statusTv != null) {
			statusTv.setText(preferences.getString("display_status", ""));
		}
		
		super.onResume();
	}
	
	private void handleContinueButton(){
		// PayPal is tested first; the toast covers the case where neither toggle is checked.
		if (paypalToggle.isChecked()) {
			Intent intent = new Intent(this, RechargeByPayPalActivity.class);
				startActivity(intent);
		} else if (creditCardToggle.isChecked()){
			Intent intent = new Intent(this, RechargeCreditCardActivity.class);
				startActivity(intent);
		} else {
			Toast.makeText(this, "Please select recharge type", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Checking the card toggle unchecks PayPal; unchecking it checks PayPal, whose own listener
	 * then leaves the card toggle off. So turning one off always turns the other on, and no change
	 * event fires for a toggle that is already in the requested state.
	 */
	private void creditCardToggleAction(boolean isChecked){
		if (isChecked) {
			paypalToggle.setChecked(false);
		} else 
			if (!creditCardToggle.isChecked()) {
			paypalToggle.setChecked(true);
		}
	}
	
	/**
	 * Mirror of creditCardToggleAction with the two toggles swapped.
	 */
	private void paypalToggleAction(boolean isChecked) {
		if (isChecked) {
			creditCardToggle.setChecked(false);
		} else if (!paypalToggle.isChecked()) {
			creditCardToggle.setChecked(true);
		}
	}
}
