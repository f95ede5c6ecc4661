/*
 * Shows the SMS conversation with one number, loading its rows from DataHelper on a background
 * loader into a list, and lets the user compose a reply with an emoticon grid. The number arrives
 * as an intent extra and is normalized into the static number field, which the loader query and
 * the thread delete both read. Scroll state flows in a loop: bindView records the list's scroll
 * offset and, while stop is false, restarts the loader when row 0 is bound. onLoadFinished then
 * restores that offset, picks a row to scroll to, and sets stop once two loads in a row return the
 * same count. Sending posts a local broadcast carrying the recipient and text rather than sending
 * directly.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Date;

public class ShowSMSDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Public and static, so code outside this activity can set it; onLoadFinished reads it once
     * per load, then clears it, and while true the list scrolls to the last row count instead of
     * capping at NUM_MSG.
     */
    public static boolean new_sms = false;
    /**
     * Static, so it outlives the activity instance; if an intent arrives without extras, the
     * previous conversation's number is still queried.
     */
    public static String number = "";

    DataHelper dataHelper;
    private TextView contactName;
    private ImageView contactImage;
    private TextView contactNumber;

    private Button deleteThread;

    private SMSAdapter mAdapter;

    /**
     * selection and view_y hold the first visible row and its top offset, captured in bindView and
     * restored in onLoadFinished.
     */
    private int row_count = 0;
    private int selection = 0;
    private int view_y = 0;
    /**
     * Cap on the scroll target: with more than this many rows and no new message, the list is
     * positioned at row 20.
     */
    private final int NUM_MSG = 20;
    /**
     * Count from the previous load; comparing against it tells onLoadFinished whether anything
     * changed.
     */
    private int prev_row_count = 0;

    private ListView smsList = null;
    /**
     * True once a load returns the same count as the one before; while false, binding row 0
     * triggers another loader restart.
     */
    private boolean stop = false;

    private Handler handler;
    private ImageButton emoticonButton = null;
    private boolean emoState = false;
    private GridView emoPad = null;
    private EditText sms_message = null;

    private int position = 0;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.delete_item:
                AdapterView.AdapterContextMenuInfo xinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (xinfo != null) {
                    // For a CursorAdapter the menu info id is the row's _id column value, so this
                    // deletes exactly the long-pressed message.
                    long _id = xinfo.id;
                    Toast.makeText(this, "item " + _id, Toast.LENGTH_SHORT).show();
                    DataHelper dataHelper = DataHelper.getInstance(this);

                    dataHelper.deleteSMSLogsByDelimitedIDs("" + _id);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_show_details_layout);
        // Created before setBalance and setRegistrationButton are called at the end of onCreate,
        // which both post to it.
        handler = new Handler();
        dataHelper = DataHelper.getInstance(this);

        contactName = (TextView) findViewById(R.id.contact_name);
        contactImage = (ImageView) findViewById(R.id.contact_image);
        contactNumber = (TextView) findViewById(R.id.contact_number);
        deleteThread = (Button) findViewById(R.id.delete_sms_thread);
        sms_message = (EditText) findViewById(R.id.sms_message_text);
        sms_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on any editor action and sends whatever text is present; returning false
                // leaves the event unconsumed.
                sendSMSMessage();
                findViewById(R.id.emo_pad).setVisibility(View.GONE);
                return false;
            }
        });

        emoPad = (GridView) findViewById(R.id.emo_pad);
        // Needs emoPad assigned first, since it sets the column count and adapter on it.
        configureEmoPad();

        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emoState mirrors the pad's visibility; onBackPressed and onClick reset it to
                // false whenever they hide the pad.
                if (emoState) {
                    emoState = false;
                    emoPad.setVisibility(View.GONE);
                } else {
                    emoState = true;
                    emoPad.setVisibility(View.VISIBLE);
                }
            }
        });

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            number = extras.getString("number");
            // The normalized form drives the query and the delete, while the raw extra fills the
            // header; onClick later sends to the header text, i.e. the raw number.
            number = dataHelper.getSubscribedNumber(number);
            contactName.setText(ContactEngine.getContactNamefromNumber(this, extras.getString("number")));
            contactImage.setImageURI(ContactEngine.getPhotoUri(this, extras.getString("number")));
            contactNumber.setText(extras.getString("number"));
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        smsList = (ListView) findViewById(R.id.sms_list);

        // Starts with no cursor; the loader supplies one through swapCursor in onLoadFinished.
        mAdapter = new SMSAdapter(null);
        smsList.setAdapter(mAdapter);
        registerForContextMenu(smsList);

        // Loader id 0 is the same id bindView passes to restartLoader.
        getSupportLoaderManager().initLoader(0, null, this);

        deleteThread.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DataHelper dataHelper = DataHelper.getInstance(getApplicationContext());
                // Removes every log for the normalized number, then closes the screen.
                dataHelper.deleteSMSLogsByContactNumber(number);
                finish();
            }
        });

        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);

    }

    private void sendSMSMessage() {
        // The view argument is ignored by onClick, which reads the input field directly.
        onClick(sms_message);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    cursor = dataHelper.getSmsLogsByContact(number);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // The count is taken here on the loader's background thread so the query runs
                    // before delivery; row_count is set from the delivered cursor in onLoadFinished.
                    cursor.getCount();
                    registerContentObserver(cursor, DataHelper.SMS_LOG_URI);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The scroll position restored just below was recorded by bindView before this swap
        // rebinds the rows.
        mAdapter.swapCursor(data);
        if (data != null) {
            row_count = data.getCount();
        }
        smsList.setSelectionFromTop(selection, view_y);

        Log.d("New Message", "" + new_sms);

        // Example: 35 rows and new_sms false gives position 20; with new_sms true it gives 35; 12
        // rows give 12 either way.
        if (row_count > NUM_MSG && !new_sms) {
            position = NUM_MSG;
        } else {
            position = row_count;
        }

        new_sms = false;
        Log.d("Position", "" + position);
        // Example: first load returns 30 against prev 0, so it scrolls and leaves stop false;
        // binding row 0 restarts the loader, the second load returns 30 again, and stop becomes
        // true, ending the cycle.
        if (row_count != prev_row_count) {
            // Posted so setSelection runs after the list has processed the newly swapped cursor.
            smsList.post(new Runnable() {

                @Override
                public void run() {
                    Log.d("Going to position", "" + position);
                    smsList.setSelection(position);
                    smsList.clearFocus();
                }
            });

            prev_row_count = data.getCount();
            stop = false;
        } else {
            stop = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    static class ViewHolder {
        LinearLayout contentLayout;
        TextView contentText;
        TextView timeText;
        ImageView typeIcon;
    }

    private class SMSAdapter extends CursorAdapter {

        public SMSAdapter(Cursor c) {
            super(ShowSMSDetailsActivity.this, c, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Captured on every bind so that, when a restart delivers a fresh cursor,
            // onLoadFinished can put the list back at the same offset.
            selection = smsList.getFirstVisiblePosition();
            View v = smsList.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();

            // The cursor must have content, date and type columns; getColumnIndex returns -1 for a
            // missing one, which makes the getters fail.
            String content = cursor.getString(cursor.getColumnIndex("content"));

            Long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
            short type = cursor.getShort(cursor.getColumnIndex("type"));

            holder.contentText.setText(SmiledText.getSmiledText(context, content));

            // The date column is read as milliseconds since the epoch.
            holder.timeText.setText(new Date(timestamp).toLocaleString());

            // type 1 = failed, 2 = pending, otherwise sent
            if (type == 1) {
                holder.typeIcon.setImageResource(R.drawable.ims_sending_failed);
            } else if (type == 2) {
                holder.typeIcon.setImageResource(R.drawable.ims_sending_pending);
            } else {
                holder.typeIcon.setImageResource(R.drawable.ims_sending_success);
            }
            // Only row 0 triggers the restart, and only until stop is set, which keeps the reload
            // loop bounded to loads that change the count.
            if (cursor.getPosition() == 0 && !stop) {
                getSupportLoaderManager().restartLoader(0, null, ShowSMSDetailsActivity.this);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with no parent, so layout params come from the row's own layout when
            // attached.
            View rowView = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
            ViewHolder holder = new ViewHolder();
            holder.contentLayout = (LinearLayout) rowView.findViewById(R.id.sms_content);

            holder.contentText = (TextView) rowView.findViewById(R.id.content_text);
            holder.timeText = (TextView) rowView.findViewById(R.id.pcl_time);
            holder.typeIcon = (ImageView) rowView.findViewById(R.id.pcl_type);
            holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            rowView.setTag(holder);
            return rowView;
        }

    }

    // Method when clicked on Emoticon
    public void onEmoClick(int id) {
        // Appends the shortcut text for the emoticon with that id; setTextKeepState keeps the
        // field's saved state while replacing the text.
        Emoticon emoticon = SmiledText.id_map.get(id);
        sms_message.setTextKeepState(sms_message.getText() + emoticon.short_cut);
    }

    private static class EmoHolder {
        ImageView icon;
        TextView text;
    }

    /**
     * Emoticon Adapter to display emoticons
     */
    public class EmoAdapter extends BaseAdapter {
        private ArrayList<Emoticon> menuItems;

        // Constructor
        public EmoAdapter(ArrayList<Emoticon> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            // One grid cell per emoticon in the list passed to the constructor.
            return menuItems.size();
        }

        // returns emoticon object as per the position
        @Override
        public Emoticon getItem(int position) {
            return menuItems.get(position);
        }

        // returns the position as the item id
        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are stable only while the list is unchanged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            EmoHolder holder;
            // A recycled cell reuses its stored holder, avoiding another inflate and view lookups.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.emoticons_layout, null);
                holder = new EmoHolder();
                holder.text = (TextView) row.findViewById(R.id.emo_shortcut);
                holder.icon = (ImageView) row.findViewById(R.id.emo_icon);
                row.setTag(holder);
            } else {
                holder = (EmoHolder) row.getTag();
            }
            final Emoticon emoticon = getItem(position);
            holder.icon.setImageResource(emoticon.icon);
            holder.text.setText(emoticon.short_cut);

            // Reassigned on every getView so a recycled cell inserts the emoticon it now shows,
            // not the one it was first built for.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmoClick(emoticon.id);
                }
            });
            return row;
        }
    }

    public void setBalance(String balance) {

        final String balanceText = balance;
        // Posting on the handler created in onCreate runs the view update on the main thread
        // whatever thread calls this.
        handler.post(new Runnable() {

            @Override
            public void run() {
                TextView balanceView = (TextView) findViewById(com.pushwoosh.R.id.info);
                balanceView.setText(balanceText);
            }
        });

    }

    public void setRegistrationButton(boolean registered) {
        // Chosen before posting so the runnable only has to apply a fixed drawable.
        final int statusImage = registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ImageView statusView = (ImageView) findViewById(R.id.registration_status);
                statusView.setBackgroundResource(statusImage);
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            Bundle data = intent.getExtras();

        }
    };

    /**
     * Runs when the user sends the activity to the background (for example with Home), not on
     * every pause, so it is not a strict pair with onResume below.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
    }

    @Override
    protected void onDestroy() {

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();

    }

    @SuppressLint("NewApi")
    private void configureEmoPad() {
        // The column count is how many 50dp cells fit across the screen: width in pixels divided
        // by density times 50.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();
        }

        float density = getResources().getDisplayMetrics().density;
        float emoticonSize = 50.0f;

        // Example: 1080 px wide at density 3.0 gives 1080 / 150 = 7.2, truncated to 7 columns.
        int numEmo = (int) ((screenWidth / (density * emoticonSize)));
        emoPad.setNumColumns(numEmo);
        emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoticon pad and only leaves the screen when the pad is
        // already hidden.
        if (emoPad.getVisibility() == View.VISIBLE) {
            emoState = false;
            emoPad.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    public void onClick(View v) {

        emoState = false;
        emoPad.setVisibility(View.GONE);

        // The message is not sent here: the broadcast carries a sendsms marker, the recipient as a
        // one-element array under to1, and the text under compose.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra("sendsms", "");
        String sendTo[] = {contactNumber.getText().toString()};
        intent.putExtra("to1", sendTo);
        intent.putExtra("compose", sms_message.getText().toString());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Cleared right after the broadcast so the next message starts empty.
        sms_message.setText("");
    }

}
