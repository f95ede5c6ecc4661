/*
 * Shows a recharge history list that a background ReportThread fills. onCreate reads the list type
 * from the intent extra historyType (0 when absent), the username and TEMP_PIN from the
 * MobileDialer preferences and an ES or EN language code. It starts the thread only if some
 * network is connected, handing it the shared reports list, the handler and this activity as its
 * ReportInterface. The adapter wraps that same list, so the thread's additions appear once the
 * adapter is notified. The thread reports back through callback: codes 1 and 2 show a timeout
 * toast, 3 only logs, and 4 refreshes the list and reveals the no-data layout when the list stayed
 * empty.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.recharge.RechargeReportObject;
import com.elvalio.mobiledialer.dialer.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class RechargeReportActivity extends Activity implements View.OnClickListener, ReportInterface {
	/**
	 * The adapter and ReportThread share this list, and entries are added to this instance, so the
	 * field must not be reassigned to a new list.
	 */
	ArrayList<RechargeReportObject> reports = new ArrayList<RechargeReportObject>();
	ReportAdapter adapter;
	ListView listView;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it from callback run
	 * there and may touch views.
	 */
	Handler handler = new Handler();
	int historyType=0;

	private TextView title;
	LinearLayout noDataLayout;
	private String mUser;
	private String mPassword;
	private SharedPreferences preferences;
	private ProgressBar progressBar = null;
	private String languageValue = "EN";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_report_main);
		title=(TextView)findViewById(R.id.titleText);



		Bundle data = getIntent().getExtras();
		if(data != null)
		{
			if(data.containsKey("historyType"))
			{
				historyType = data.getInt("historyType");
			}
		}
		Log.i("RechargeReport", "listType = "+historyType);
		noDataLayout=(LinearLayout)findViewById(R.id.noDataAvailable);
		// Stays hidden until callback code 4 finds the list empty; if no network is connected no
		// thread runs, and it stays hidden.
		noDataLayout.setVisibility(View.GONE);
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		mUser = preferences.getString("username", "");
		mPassword = preferences.getString("TEMP_PIN", "");

		adapter = new ReportAdapter(this, getLayoutInflater(), reports);
		listView = (ListView) findViewById(android.R.id.list);
		progressBar=(ProgressBar)findViewById(R.id.rn_progress);

		// Any Spanish locale sends ES; every other language falls back to EN.
		if ( Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
			languageValue = "ES";
		} else {
			languageValue = "EN";
		}

		if (checkInternetConnection(RechargeReportActivity.this))
			new Thread(new ReportThread(this, handler, historyType, mUser, mPassword, reports, this,progressBar,languageValue)).start();

		Collections.sort(reports, new RechargeReportObject());

		listView.setAdapter(adapter);

		ImageButton backButton = (ImageButton)findViewById(R.id.btn_back);
	    backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state;
	 * a missing ConnectivityManager, a null array or no connected network all give false.
	 */
	private boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conMgr == null)
			{
				return false;
			}

			NetworkInfo[] netInfos = conMgr.getAllNetworkInfo();
			if(netInfos != null)
			{
				for (int i = 0; i < netInfos.length; i++) {
					if(netInfos[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}

			return false;
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Redraws from the shared list each time the activity returns to the foreground, picking
		// up entries added while it was paused.
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	@Override
	public void callback(int error) {
		// Branches that show a toast or change views post a Runnable to the handler, so that work
		// runs on the main thread whatever thread calls this.
		switch (error) {
		case 1:
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT)
							.show();
				}
			});
			Log.d("http", "First request failed");
			break;
		case 2:
			Log.d("http", "Second Request failed");
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT)
							.show();
				}
			});
			break;
		case 3:
			Log.d("http", "Parse Failure");
			break;
		// On code 4 the adapter redraws from the shared list, and an empty list makes the no-data
		// layout visible instead.
		case 4:
			handler.post(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					if (reports.size() == 0)
						noDataLayout.setVisibility(View.VISIBLE);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Parses day, month and year followed by 24-hour time, in the layout dd-MM-yyyy HH:mm:ss; text
	 * that does not fit is logged and null is returned.
	 */
	public Date convertStringToDate(String dateString) {
		DateFormat formatter;
		Date date = null;
		formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
}
