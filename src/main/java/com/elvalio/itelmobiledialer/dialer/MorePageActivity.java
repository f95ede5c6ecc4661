/*
 * Shows the dialer's "more" page: a grid of feature icons under a header with the account balance
 * and a status line. loadMenuItems builds the entries from the flags in the current StunInfo,
 * configureMorePage sizes the grid from the screen, and MoreMenuAdapter binds each cell; a tapped
 * icon sends its action id to performAction. That method starts an activity, broadcasts a call
 * request to the dialer GUI, or shows a toast. Balance and status arrive as local broadcasts, are
 * saved in the "MobileDialer" preferences, posted to the views through a Handler, and reloaded on
 * resume. Some paths cast getParent() to RootActivity, so the activity must be hosted by one.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.did.ShareDIDFriendsActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyConnector;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.tigosettings.TigoCallRateActivityNew;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class MorePageActivity extends Activity {
    
    /**
     * Null until onCreate looks them up, which is why the runnables and onResume check for null
     * before writing.
     */
    TextView balanceView = null;
    TextView statusView = null;

    /**
     * Created while the activity is built, so it posts to that thread's looper; updates from any
     * caller reach the views on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Listens on the dial pad filter registered in onCreate. An intent carrying both keys only
     * updates the balance, because the balance branch is checked first. Intents without extras are
     * ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    updateDisplayStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                }
            }
        }
    };

    private DisplayInfoRunnable displayInfoRunnable = new DisplayInfoRunnable();

    /**
     * Holds the HTML-marked balance line last built by updateBalance; DisplayInfoRunnable renders
     * it.
     */
    private String balanceStr = null;

    /**
     * Action ids stored in each MenuItem and dispatched by performAction; the values only need to
     * be distinct from one another.
     */
    public static final int SMS_ACTION = 1;
    public static final int TOP_UP_ACTION = 3;

    public static final int VAS_ACTION = 4;
    public static final int IVR_ACTION = 6;
    public static final int RATES_ACTION = 7;
    public static final int SUPPORT_ACTION = 8;
    public static final int ABOUT_ACTION = 10;
    public static final int VOICE_MAIL_ACTION = 11;
    public static final int MONEY_TRANSFER_ACTION = 12;
    public static final int SETTINGS_ACTION = 900;
    public static final int INVITE_ACTION = 2;
    public static final int RECHARGE_ACTION = 5;
    /**
     * Assigned in onCreate, so updateBalance and updateDisplayStatus must not run before onCreate;
     * the receivers are registered after it is set.
     */
    private SharedPreferences pref;
    /**
     * Cached from SIPProvider on each loadMenuItems call; performAction checks these flags, not
     * fresh ones.
     */
    private StunInfo stunInfo;
    /**
     * Cell edge in pixels chosen by configureMorePage and read by the adapter when it inflates a
     * cell.
     */
    private int columnWidth;
    
    
    /* Updates the balance */
    public void updateBalance(String newValue) {
        // Example: newValue "5.00" is stored as "<b>BALANCE</b>  5.00", with two spaces after the
        // bold label.
        balanceStr = "<b>BALANCE</b>"+"  "+newValue;
        // Persisted with commit so onCreate and onResume can show the last balance after the
        // activity is recreated.
        pref.edit().putString("balance_amount", balanceStr).commit();
        updateDisplayInfo();
    }

    /**
     * Posting rather than setting the text directly keeps the view update on the handler's thread.
     */
    private void updateDisplayInfo() {
        handler.post(displayInfoRunnable);
    }

    /**
     * Last status text, shared between updateDisplayStatus and DisplayStatusRunnable.
     */
    private String status = null;

    private DisplayStatusRunnable displayStatusRunnable = new DisplayStatusRunnable();

    /* Updates the display status */
    public void updateDisplayStatus(String newStatus) {
        Log.i("registration-tigo","[MorePageActivity] updateDisplayStatus ++ newStatus = "+newStatus);
        status = newStatus;
        // Saved before posting, so a later onResume reads the same value the runnable shows.
        pref.edit().putString("display_status",status).commit();
        handler.post(displayStatusRunnable);
        Log.i("registration-tigo","[MorePageActivity] updateDisplayStatus --");
    }

    /**
     * Reads the status field when it runs, so if two updates are queued both runs show the newer
     * value.
     */
    private final class DisplayStatusRunnable implements Runnable {

        @Override
        public void run() {
            if (statusView != null)
                statusView.setText(status);
        }

    }

    private final class DisplayInfoRunnable implements Runnable {

        @Override
        public void run() {
            if (balanceView != null) {
                // Html.fromHtml turns the stored markup into styled text, so the label appears
                // bold.
                balanceView.setText(Html.fromHtml(balanceStr));
            }
        }
    }
    
    
    /**
     * Dispatches by view id. Recharge needs SIP registration; the other listed buttons open their
     * screens directly, and any other id shows an "Under construction" toast.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rechargeButton:
                if (SIPProvider.registrationFlag) {
                    Intent Recharge = new Intent(this, RechargeMainActivity.class);
                    startActivity(Recharge);
                } else {
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                
                break;
            case R.id.myAccButton:
            	Intent Recharge = new Intent(this, RechargeWEBActivity.class);
            	startActivity(Recharge);
            	break;
            case R.id.ratesButton:            	
                Intent rate = new Intent(this, TigoCallRateActivityNew.class);
                startActivity(rate);
                break;
            case R.id.inviteButton:
                Intent invite = new Intent(this, ShareDIDFriendsActivity.class);
                startActivity(invite);
                break;
            case R.id.settingsButton:
                Intent tigoNewOptionActivity = new Intent(this, TigoNewOptions.class);
                startActivity(tigoNewOptionActivity);
                break;
			case R.id.supportButton:
				Intent supportActivity = new Intent(this, SupportActivity.class);
				startActivity(supportActivity);
				break;
                default:
                	Toast.makeText(this, "Under construction", Toast.LENGTH_SHORT).show();
                	break;
        }
    }

    /**
     * Always includes Invite and About; each other entry depends on a StunInfo flag or value.
     * Insertion order is grid order, and the list size picks the column layout.
     */
    private ArrayList<MenuItem> loadMenuItems() {
        stunInfo = SIPProvider.getStunInfo();
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        if (stunInfo.SMS)
            items.add(new MenuItem(R.string.menu_sms, R.drawable.send_sms, SMS_ACTION));

        items.add(new MenuItem(R.string.menu_invite, R.drawable.send_invite, INVITE_ACTION));

        if (stunInfo.TOPUP)
            items.add(new MenuItem(R.string.menu_topup, R.drawable.topup, TOP_UP_ACTION));

        if (stunInfo.VAS)
            items.add(new MenuItem(R.string.menu_vas, R.drawable.vas, VAS_ACTION));
        
        // The extension fields are arrays, so an entry appears only when its array has at least
        // two elements; null or a single element hides it.
        if (stunInfo.IVR_EXTENSION != null && stunInfo.IVR_EXTENSION.length > 1)
            items.add(new MenuItem(R.string.menu_ivr, R.drawable.ivr, IVR_ACTION));

        if (stunInfo.SUPPORT_EXTENSION != null && stunInfo.SUPPORT_EXTENSION.length > 1)
            items.add(new MenuItem(R.string.menu_support, R.drawable.support, SUPPORT_ACTION));

        if (stunInfo.VOICE_MAIL_EXTENSION != null && stunInfo.VOICE_MAIL_EXTENSION.length > 1) {
            stunInfo.VOICE_MAIL_EXTENSION.toString();
            items.add(new MenuItem(R.string.menu_voice_mail, R.drawable.voicemail, VOICE_MAIL_ACTION));
        }

        if (stunInfo.RATE)
            items.add(new MenuItem(R.string.menu_rates, R.drawable.rates, RATES_ACTION));

        // The Settings entry is gated on the IM flag, not on a settings flag.
        if(stunInfo.IM)
            items.add(new MenuItem(R.string.menu_settings, R.drawable.settings, SETTINGS_ACTION));

        // Shown only when a money transfer port is configured; a port of zero hides the entry.
        if (SIPProvider.getStunInfo().moneyTransferPort != 0)
            items.add(new MenuItem(R.string.menu_mobile_money, R.drawable.topup, MONEY_TRANSFER_ACTION));

        items.add(new MenuItem(R.string.menu_about, R.drawable.about, ABOUT_ACTION));
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
        // The layout must be set before configureMorePage and findViewById can find the grid and
        // header views.
        setContentView(R.layout.morepage_layout_tigo);       
        stunInfo = SIPProvider.getStunInfo();
        configureMorePage(loadMenuItems());
        // Loaded after the menu is built; loadMenuItems and configureMorePage do not use
        // preferences.
        pref = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        balanceView = (TextView) findViewById(R.id.tv_header_balance);

        // Missing keys default to an empty string, so on first launch the header is blank.
        balanceView.setText(Html.fromHtml(pref.getString("balance_amount", "")));

        statusView = (TextView) findViewById(R.id.status);

        statusView.setText(pref.getString("display_status", ""));

        // Both receivers are removed in onDestroy; registering them last means every view and pref
        // they touch is ready.
        LocalBroadcastManager.getInstance(this).registerReceiver(goToDialPadReceiver, new IntentFilter("more_page_intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goToDialPadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Reloads from preferences because broadcasts can arrive while the activity is not in
        // front.
        if (balanceView != null)
            balanceView.setText(Html.fromHtml(pref.getString("balance_amount", "")));

        if (statusView != null)
            statusView.setText(pref.getString("display_status", ""));

        super.onResume();
    }

    
    /**
     * Takes the screen size, minus a fixed 55 dp for the navigation bar, and picks column count
     * and width from the item count and orientation. Example at 720x1280 and density 2: height
     * becomes 1170, min 720, max 1170, padding 40; five items in portrait give two columns of
     * 720/2-40 = 320 px. In landscape (1280x720) height becomes 610, so min is 610 and max 1280,
     * giving three columns of 1280/3-40 = 386 px.
     */
    @SuppressLint("NewApi")
	private void configureMorePage(ArrayList<MenuItem> items) {
        float height, width;
        // getSize is available from API 13; older releases fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }

        int nbHeight = (int) (55.0f * getResources().getDisplayMetrics().density);
        height = height - nbHeight;

        float min, max;
        // min and max give the short and long sides whatever the orientation; min == width means
        // portrait.
        min = width > height ? height : width;
        max = width < height ? height : width;

        int gridPadding = (int) (20.0f * getResources().getDisplayMetrics().density);
        GridView menuList = (GridView) findViewById(R.id.more_menu_list);

        // Up to four items always use two columns sized from the short side. Seven to nine use
        // three columns on the short side. Five to six and ten to twelve add a column and use the
        // long side in landscape. Above twelve no branch runs, so neither the column count nor
        // columnWidth is changed.
        if (items.size() <= 4) {
            columnWidth = (int) ((min / 2) - gridPadding);
            menuList.setNumColumns(2);
            menuList.setColumnWidth(columnWidth);
        } else if (items.size() > 4 && items.size() <= 6) {
            if (min == width) {
                columnWidth = (int) ((min / 2) - gridPadding);
                menuList.setNumColumns(2);
                menuList.setColumnWidth(columnWidth);
            } else {
                columnWidth = (int) ((max / 3) - gridPadding);
                menuList.setNumColumns(3);
                menuList.setColumnWidth(columnWidth);
            }
        } else if (items.size() > 6 && items.size() <= 9) {
            columnWidth = (int) ((min / 3) - gridPadding);
            menuList.setNumColumns(3);
            menuList.setColumnWidth(columnWidth);
        } else if (items.size() > 9 && items.size() <= 12) {
            if (min == width) {
                columnWidth = (int) ((min / 3) - gridPadding);
                menuList.setNumColumns(3);
                menuList.setColumnWidth(columnWidth);
            } else {
                columnWidth = (int) ((max / 4) - gridPadding);
                menuList.setNumColumns(4);
                menuList.setColumnWidth(columnWidth);
            }
        }
        // Zero spacing lets the square cells tile with only the width already taken off by
        // gridPadding.
        menuList.setVerticalSpacing(0);
        menuList.setHorizontalSpacing(0);

        MoreMenuAdapter adapter = new MoreMenuAdapter(items);

        menuList.setAdapter(adapter);
    }

    /**
     * Resolves the title string when built, so it must be created after the activity has a
     * context, as in loadMenuItems.
     */
    private class MenuItem {
        private String menuName;
        private int menuIconResID;
        private int actionID;

        public MenuItem(int nameResId, int menuIconResID, int actionID) {
            this.menuName = getString(nameResId);
            this.menuIconResID = menuIconResID;
            this.actionID = actionID;
        }
    }

    private class MoreMenuAdapter extends BaseAdapter {
        private ArrayList<MenuItem> menuItems;

        public MoreMenuAdapter(ArrayList<MenuItem> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the ViewHolder pattern: new cells are inflated as columnWidth squares and tagged
         * with a holder, and recycled cells reuse that tag. Each call rebinds icon, title and
         * action id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.morepage_item_layout, null);
                convertView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.menu_icon_text);
                holder.iconView = (ImageView) convertView.findViewById(R.id.menu_icon);
                // The icon takes half the cell, rounded up for odd widths; for example 321 gives
                // 321-160 = 161.
                int size = columnWidth - columnWidth /2;
                holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iconView.setImageResource(getItem(position).menuIconResID);
            holder.titleView.setText(getItem(position).menuName);
            holder.actionId = getItem(position).actionID;
            // The listener reads the action id from the holder tagged on the icon's parent when
            // tapped. This needs the icon to sit directly in the inflated LinearLayout root, and a
            // recycled cell runs whatever action it was last bound to.
            holder.iconView.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    LinearLayout root = (LinearLayout) v.getParent();
                    ViewHolder holder = (ViewHolder) root.getTag();
                    performAction(holder.actionId);
                }
            });
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity; actionId is rewritten on every bind.
     */
    private static class ViewHolder {
        TextView titleView;
        ImageView iconView;
        int actionId;
    }

    /**
     * Checks differ by action. Top-up needs registration plus Connector.FLAG and the cached TOPUP
     * flag. Voice mail, IVR and support broadcast a call request to the dialer GUI once
     * registered. SMS checks its feature flag before registration. Invite, Settings, About and
     * money transfer need no registration. Unknown ids do nothing.
     */
    private void performAction(int actionID) {
        switch (actionID) {
            case TOP_UP_ACTION: {
                if (SIPProvider.registrationFlag) {
                    if (Connector.FLAG && stunInfo.TOPUP)
                        StartTopup();
                    else
                        Toast.makeText(this, R.string.topup_not_available, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                break;
            }

            case VAS_ACTION: {
                Toast.makeText(this, "VAS_ACTION", Toast.LENGTH_LONG).show();
                break;
            }

            case VOICE_MAIL_ACTION: {
                if (SIPProvider.registrationFlag) {
                    // The extra's key picks the call target for the receiver; its empty value
                    // carries nothing.
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("callvoicemail", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                break;
            }
            case SMS_ACTION: {
                if (stunInfo.SMS) {
                    if (SIPProvider.registrationFlag) {
                        Intent chatActivity = new Intent(MorePageActivity.this, SMSHistoryFragmentActivity.class);
                        startActivity(chatActivity);
                    } else
                        Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, R.string.sms_not_available, Toast.LENGTH_SHORT).show();
                break;
            }
            case INVITE_ACTION: {
                Intent invite = new Intent(MorePageActivity.this, ShareDIDFriendsActivity.class);
                startActivity(invite);
                break;
            }
            case IVR_ACTION: {
                if (SIPProvider.registrationFlag) {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("callivr", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                break;
            }
            case RATES_ACTION: {
                if (SIPProvider.registrationFlag) {
                    startActivity(new Intent(MorePageActivity.this, RateActivity.class));
                } else
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                break;
            }
            case SETTINGS_ACTION: {
                Intent options = new Intent(this, Options.class);
                startActivity(options);
                break;
            }
            case ABOUT_ACTION: {
                startActivity(new Intent(MorePageActivity.this, AboutActivity.class));
                break;
            }
            case SUPPORT_ACTION: {
                if (!SIPProvider.registrationFlag)
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("callsupport", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
            }
            case MONEY_TRANSFER_ACTION: {
                StartMoneyTransfer();
                break;
            }
            case RECHARGE_ACTION: {
                if (SIPProvider.registrationFlag) {
                    startRecharge();
                } else
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Builds a billing login URL from the saved username and password, appended as raw query
     * values, and opens it with whatever app handles ACTION_VIEW.
     */
    private void startRecharge() {
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String url = SIPProvider.BILLING_URL + "Login.do?" + "username=" + pref.getString("username", "") + "&password="
                + pref.getString("password", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns to the dial pad when a "more_page_intent" broadcast carries the "go_to_dialpad" key;
     * its value is not read.
     */
    BroadcastReceiver goToDialPadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("go_to_dialpad")) {
                switchToDialPad();
            }
        }
    };

    /**
     * Back is consumed and sends the user to the dial pad instead of closing the page. Other keys
     * return false without calling super, so they are reported as not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToDialPad();
            return true;
        }
        return false;
    }

    /**
     * Needs the hosting parent to be a RootActivity; the same cast is used by the helpers below.
     */
    private void switchToDialPad() {
        RootActivity parent = (RootActivity) this.getParent();
        parent.switchToDialPad();
    }

    private void restartDialer() {
        RootActivity parent = (RootActivity) this.getParent();
        parent.restartSIPProvider();
    }

    private String getSwitchIpPort() {
        RootActivity parent = (RootActivity) this.getParent();
        return parent.getSwitchIpPort();
    }

    /**
     * Has the parent set the top-up credentials before the log report screen opens, so the order
     * matters.
     */
    private void StartTopup() {
        RootActivity parent = (RootActivity) this.getParent();
        parent.setTopupCredential();
        Intent intent = new Intent(MorePageActivity.this, TopUpLogReportActivity.class);
        startActivity(intent);
    }

    /**
     * Gives MobileMoneyConnector the saved credentials and the money transfer address from the
     * cached StunInfo before opening the transfer screen; missing credentials are passed as empty
     * strings.
     */
    private void StartMoneyTransfer() {
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String userName = pref.getString("username", "");
        String password = pref.getString("password", "");

        MobileMoneyConnector.setCredential(userName, password, stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
        Intent moneyTransferActivity = new Intent(MorePageActivity.this, MoneyTransferActivity.class);
        startActivity(moneyTransferActivity);
    }
}
