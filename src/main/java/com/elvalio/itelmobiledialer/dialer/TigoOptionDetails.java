/*
 * Shows a settings screen whose four toggle switches read and write dialing preferences kept in
 * the private "MobileDialer" shared preferences file. onCreate fills the header balance and status
 * from stored strings and uses the "settings_type" extra to hide two of the three sections. It
 * then attaches a listener to each toggle and sets the toggle's starting state from the stored
 * value. Each listener calls one private action method, which writes a single key and commits it
 * synchronously, so the switches and the stored values stay in step.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.mobiledialer.dialer.R;

public class TigoOptionDetails extends Activity {
	private SharedPreferences preferences;
	private ToggleButton wifiButton, dataButton, accessButton, selectSourceButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_tigo_details);
		// The same file name and mode must be used wherever these keys are read, or the toggles
		// and the dialer read different stores.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		balanceText = (TextView) findViewById(R.id.tv_header_balance);
		// The balance is stored as HTML markup and rendered with Html.fromHtml; a missing key
		// gives an empty string and so an empty header.
		balanceText.setText(Html.fromHtml(preferences.getString("balance_amount", "")));
		statusText = (TextView) findViewById(R.id.status);
		statusText.setText(preferences.getString("display_status", ""));
		
		Bundle extras = getIntent().getExtras();
		// Without the extra, settingsType keeps its field default of 0, so the WiFi section is
		// shown. A value other than 0, 1 or 2 matches no branch below, so all three sections stay
		// visible.
		if(extras!=null && extras.containsKey("settings_type")){
			settingsType = extras.getInt("settings_type");
		}
		
		// Each branch keeps one section visible and hides the other two layouts and their caption
		// texts; for example, 1 keeps only the data section.
		if(settingsType == 0){// WiFi settings 
			((RelativeLayout)findViewById(R.id.data_layout)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.access_layout)).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.data_text)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.access_text)).setVisibility(View.GONE);
		}else if(settingsType == 1){// Data settings 
			((RelativeLayout)findViewById(R.id.wifi_layout)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.access_layout)).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.wifi_text)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.access_text)).setVisibility(View.GONE);
		}else if(settingsType == 2){ // Access settings
			((RelativeLayout)findViewById(R.id.wifi_layout)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.data_layout)).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.wifi_text)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.data_text)).setVisibility(View.GONE);
		}
		
		((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		wifiButton = (ToggleButton)findViewById(R.id.tb_wifi);
		wifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				wifiAction(isChecked);
			}
			
		});
		
		// The listener is already attached, so setChecked runs it whenever the state actually
		// changes. That only writes back the equivalent of the value just read. A missing key
		// falls back to the call-through id and leaves the switch off.
		if(preferences.getInt("wifion", R.id.wifi_on_call_through) == R.id.wifi_on_voip)
			wifiButton.setChecked(true);
		else
			wifiButton.setChecked(false);
		
		dataButton = (ToggleButton)findViewById(R.id.tb_data);
		dataButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				dataAction(isChecked);
			}
			
		});		
		
		if(preferences.getInt("gon", R.id.g_on_call_through) == R.id.g_on_voip)
			dataButton.setChecked(true);
		else
			dataButton.setChecked(false);
		
		accessButton = (ToggleButton)findViewById(R.id.tb_access);
		accessButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				accessAction(isChecked);
			}
			
		});
		
		// A missing key reads as false, so the access switch starts off.
		if(preferences.getBoolean("always_call_through", false))
			accessButton.setChecked(true);
		else
			accessButton.setChecked(false);
		
		selectSourceButton = (ToggleButton)findViewById(R.id.tb_source);
		selectSourceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				selectSourceAction(isChecked);
			}		
			
		});
		
		// Here the default is the "yes" id, so a missing key shows the switch as on.
		if(preferences.getInt("alwaysask", R.id.always_ask_yes) == R.id.always_ask_yes)
			selectSourceButton.setChecked(true);
		else
			selectSourceButton.setChecked(false);
		
	}	
	
	/**
	 * Checked maps to the VoIP id and unchecked to the call-through id. These are the same two ids
	 * onCreate compares against when it restores the switch.
	 */
	private void wifiAction(boolean isChecked){
		if(isChecked){
			preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
		}else{
			preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
		}
	}
	
	private void dataAction(boolean isChecked){
		if(isChecked){
			preferences.edit().putInt("gon", R.id.g_on_voip).commit();
		}else{
			preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
		}
	}
	
	/**
	 * The boolean is stored as given, and commit() writes it before returning.
	 */
	private void accessAction(boolean isChecked){
		if(isChecked){
			preferences.edit().putBoolean("always_call_through", true).commit();
		}else{
			preferences.edit().putBoolean("always_call_through", false).commit();
		}
	}
	
	/**
	 * Checked stores the "yes" id and unchecked the "no" id. onCreate treats any value other than
	 * "yes" as off.
	 */
	private void selectSourceAction(boolean isChecked){
		if(isChecked){
			preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
		}else{
			preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
		}
	}
	
	/**
	 * Field initializers run at construction, before onCreate, so settingsType is 0 unless the
	 * extra overrides it.
	 */
	TextView balanceText = null, statusText =null;
	int settingsType = 0;
	
}
