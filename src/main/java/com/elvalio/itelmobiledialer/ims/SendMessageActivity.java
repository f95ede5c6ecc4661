/*
 * Shows one chat conversation and lets the user send text, emoticons, photos, videos, files and
 * recorded audio. The conversation is either with a single number or with a group. Messages come
 * from the local database through a cursor loader that fetches count × 50 rows; binding the top
 * row raises count and restarts the loader, and onLoadFinished then repositions the list. Outgoing
 * text, files and group changes are broadcast as local intents on the dialer GUI action. Presence,
 * balance, registration, group and profile-image updates arrive on the message intent action and
 * refresh the header or the list. Several public static fields (number, groupId, isGroupChat,
 * message_to_copy and others) are shared with other classes and with later instances, and audio
 * rows play in place through one shared AudioPlayer and a CountDownTimer.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageDimension;
import com.elvalio.itelmobiledialer.asyncloading.ImageResizer;
import com.elvalio.itelmobiledialer.asyncloading.MessageThumbnailImageFetcher;
import com.elvalio.itelmobiledialer.asyncloading.Utils;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SendMessageActivity extends FragmentActivity implements
		android.widget.PopupWindow.OnDismissListener, LoaderManager.LoaderCallbacks<Cursor>,
		EmoPadFragment.OnEmoClickListener, FileTransferOptionsFragment.OnOptionClickListener,
		SoundRecorderFragment.OnRecordingFinishedListener
{

	/**
	 * Subtracted from the display width in initView to give calculatedMaxWidth, the widest an
	 * image thumbnail may be; for example a 1080 px display at density 3 gives 1080 − 450 = 630
	 * px.
	 */
	private static float MAX_IMAGE_WIDTH_IN_DP = 150;

	/**
	 * The two request codes separate the two uses of IMSPeopleSelectionActivity in
	 * onActivityResult: adding members, which in a one-to-one chat starts a new group, and
	 * removing members.
	 */
	private static final int REQUEST_SELECT_PEOPLE_FOR_ADD = 1001;
	private static final int REQUEST_SELECT_PEOPLE_FOR_REMOVAL = 1002;

	/**
	 * True between onResume and onPause; onDestroy reads it so that a chat instance which has
	 * already resumed keeps the shared static number instead of having it cleared.
	 */
	public static boolean ACTIVE;

 	/**
 	 * Each row view holds an incoming layout (he), an outgoing layout (me) and a system text view;
 	 * bindView shows only the one matching the message type, so a recycled view can serve any
 	 * type.
 	 */
 	static class ViewHolder
	{
		RelativeLayout he, me;
		LinearLayout timeHeader;
		TextView timeHeaderText;
		TextView messageHe;
		TextView timeHe;
		TextView messageMe;
		TextView timeMe;
		TextView systemMessageTextView;
		ImageView contactImageMe;
		ImageView contactImageHe;
		ImageView deliveryStatus;
		TextView contactNameHe;
		RelativeLayout multimediaMe;
		RelativeLayout multimediaHe;
		ViewGroup audioContentMe;
		ViewGroup audioContentHe;
		ImageView audioPlayPauseIconMe;
		ImageView audioPlayPauseIconHe;
		TextView playPauseTextMe;
		TextView playPauseTextHe;
		TextView durationAndMessageMe;
		TextView durationAndMessageHe;
	}
	/**
	 * One container hosts whichever of the emoticon pad, file-transfer options or sound recorder
	 * fragments was chosen last.
	 */
	private FrameLayout emoPadContainer;
	/**
	 * Id of the button that last filled emoPadContainer; pressing the same button again while the
	 * container is visible hides it instead of replacing the fragment.
	 */
	private int lastclickedView;

	/**
	 * Screen rectangles of the long-pressed bubble, filled by locateView and used to place the
	 * popup window.
	 */
	private Rect location_me, location_he, location_sms;
	/**
	 * leftOffset and rightOffset are set in setOffsetsForPopUpWindowPosition; topOffset is the
	 * lowest top edge allowed for a bubble before the popup is placed, and it keeps its default of
	 * 0 here.
	 */
	private int leftOffset, rightOffset, topOffset;

	/**
	 * Negative so the popup is drawn 40 dp above the top of the pressed bubble.
	 */
	private int offsetForPopupWindow;
	private Handler handler; // the handler of this activity
	/**
	 * Static so other code can read the current chat's number; it is copied into number_to_delete
	 * on long press, and onResume restores it from mNumber because another instance may have
	 * overwritten it.
	 */
	public static String number = "";
	/**
	 * Per-instance copy of the chat number, used to restore the static number when this activity
	 * resumes.
	 */
	private String mNumber;
	private String groupName;
	public PopupWindow popupWindow;
	DataHelper dataHelper;
	/**
	 * number_to_delete, message_to_copy and delete_time describe the last long-pressed message;
	 * being public and static, they can be read outside this instance, and message_to_copy is also
	 * the text prefilled when forwarding.
	 */
	public static String number_to_delete = "";
	public static String message_to_copy = "";
	public static Long delete_time;
	/**
	 * Checked in onDismiss: when set, the contact picker opens so message_to_copy can be
	 * forwarded, and the flag is cleared first so one dismissal forwards once.
	 */
	public static boolean forwardText = false;
	/**
	 * A group chat whose groupId is still null is waiting for the group to be created; the
	 * group_created broadcast fills groupId and re-enables the input.
	 */
	public static boolean isGroupChat = false;
	public static String groupId = null;
	
	/**
	 * Page size for the loader; the query limit is count × NUM_MSG.
	 */
	private final int NUM_MSG = 50;
	/**
	 * Paging state: count is the number of pages requested, prev_count the pages of the previous
	 * load, row_count the rows the last query returned (written on the loader thread),
	 * prev_row_count the rows before the last page request, and position the row to select after
	 * loading.
	 */
	private int prev_row_count = 0, row_count = 0, count = 1, prev_count = 1, position = 0;
	/**
	 * Set when no older messages remain, so binding the top row does not request another page.
	 */
	private boolean stop = false;
	/**
	 * Set once a second page has been requested, so onLoadFinished repositions the list after each
	 * later load.
	 */
	private boolean changePos = false;
	private EditText message = null;
	private ListView messageList = null;
	private LinearLayout showOptionsLayout = null;
	private ImageView contactImage = null;
	private ImageView state = null;
	private TextView contactName = null;
	private TextView contactNumber = null;
	private LinearLayout contactInfoBar = null;
	private ImageView optionsMenu;
	private View mOptionsMenu;
	private MessageAdapter mAdapter;
	private MessageThumbnailImageFetcher mImageFetcher;

	private ImageButton send = null;
	private ImageButton emoticonButton = null;
	private ImageButton soundButton = null;
	private ImageButton mFileTransferButton;
	private boolean emoState = false;
	/**
	 * Maps a file path to the AudioMessage created the last time a row for that path was bound, so
	 * tapping plays audio with the views currently showing it.
	 */
	Map<String, AudioMessage> audioMessageMap = new HashMap<String, AudioMessage>();
    AudioPlayer audioPlayer;
	private volatile boolean loadData = true;
	private String[] numbers = null;
    /**
     * Handles local broadcasts on the message intent action; a status_changed value of 1, 2, 3 or
     * 4 sets the presence icon, otherwise only the first matching extra key in the order below is
     * acted on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = 0;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getInt returns −1 when the status key is absent, which sends the broadcast to
				// the key checks instead.
				status = extras
						.getInt(SendMessageActivity.STATUS_CHANGED, -1);
				if (status != -1) {
					if (status == 1) {
						state.setImageResource(android.R.drawable.presence_online);
					} else if (status == 4) {
						state.setImageResource(android.R.drawable.presence_offline);
					} else if (status == 2) {
						state.setImageResource(android.R.drawable.presence_busy);
					} else if (status == 3) {
						state.setImageResource(android.R.drawable.presence_away);
					}
				} else {
					if (extras
							.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
						String balance = extras
								.getString("com.elvalio.itelmobiledialer.message.update_balance");
						setBalance(balance);
					} else if (extras
							.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
						boolean isRegistered = extras
								.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
						setRegistrationButton(isRegistered);
					}
                    else if (extras.containsKey("com.elvalio.itelmobiledialer.message.group_created"))
                    {
                        String groupid = extras.getString("com.elvalio.itelmobiledialer.message.group_created");
                        // Only a group chat still waiting for its id takes the new id; the static
                        // groupId is set and the input that initView disabled is turned back on.
                        if (isGroupChat && groupId == null)
                        {
                            groupId = groupid;
                            message.setEnabled(true);
                            message.setHint("Enter your text");
                        }
                    }
                    else if (extras.containsKey("update_group_name"))
                    {
                        // Group updates are matched against this chat's groupId, so broadcasts for
                        // other groups are ignored; the name is reread from the database rather
                        // than taken from the extra.
                        if (extras.getString("update_group_name").equals(groupId))
                        {
                            groupName = dataHelper.getGroupName(groupId);
                            contactName.setText(groupName);
                        }
                    }
                    else if (extras.containsKey("update_group_members"))
                    {
                        if (extras.getString("update_group_members").equals(groupId))
                        {
                            // Reloads the member list from the database and rebuilds the
                            // participant count and name map.
                            numbers = dataHelper.getGroupNumbers(groupId);
                            updateContactNumbers();
                        }
                    }
                    else if(extras.containsKey("update_group_info"))
                    {
                        if (extras.getString("update_group_info").equals(groupId))
                        {
                            numbers = dataHelper.getGroupNumbers(groupId);
                            updateContactNumbers();
                            groupName = dataHelper.getGroupName(groupId);
                            contactName.setText(groupName);
                        }
                    }
                    else if (extras.containsKey("group_left"))
                    {
                        if (extras.getString("group_left").equals(groupId))
                        {
                            // When this user has left or been removed from this group, the screen
                            // closes and a toast explains why.
                            finish();
                            Toast.makeText(SendMessageActivity.this, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (extras.containsKey("group_joined"))
                    {
                        // Rejoining the shown group brings back the options menu and the sending
                        // layout hidden by disableChat.
                        if(extras.getString("group_joined").equals(groupId))
                            enableChat();
                    }
					else if(extras.containsKey("image_updated")) {
						// The number is queued so the next bind of that sender's row refetches the
						// picture instead of using the adapter's cached bitmap;
						// notifyDataSetChanged triggers that bind.
						String number = extras.getString("image_updated");
						mImageReloadSet.add(number);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	/**
	 * Numbers whose profile picture must be reloaded once; bindView removes each entry after
	 * reloading.
	 */
	private HashSet<String> mImageReloadSet;
	/**
	 * Display size in pixels and the derived maximum image width, used when sizing image and
	 * progress thumbnails.
	 */
	private int displayWidth, displayHeight, calculatedMaxWidth;
	private static int sCallerId;

	/**
	 * Set when a message is sent so the next finished load scrolls to the last row; onLoadFinished
	 * clears it.
	 */
	public static boolean new_msg = false;

	/**
	 * Subdirectory name handed to ImageCache for the thumbnail cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Placeholder bitmaps decoded once in initView and reused by every row that has no real
	 * thumbnail yet.
	 */
	private Bitmap mPlaceHolder;
	private Bitmap mPlaceHolderVideo;
	private Bitmap mPlaceHolderFile;
	private Bitmap mPlaceHolderAudio;
	/**
	 * A quarter of the display width; used as the fetcher's target size and as the square size of
	 * video thumbnails and not-yet-downloaded images.
	 */
	private int mDefaultImageThumbnailWidth;

	private static final String CALLER_ID_KEY = "callerid";

	private static final String EMO_PAD_FRAGMENT_TAG = "emopadfragment";
	private static final String FILE_TRANSFER_FRAGMENT_TAG = "filetransferfragment";
	private static final String SOUND_RECORDER_FRAGMENT_TAG = "soundrecorderfragment";

	/**
	 * Request codes for the file-transfer options, each handled by its own branch in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 101;
	private static final int REQUEST_CODE_CHOOSE_FILE = 102;
	private static final int REQUEST_CODE_VIDEO_CAPTURE = 103;
	private static final int REQUEST_CODE_IMAGE_GALLERY = 104;

	/**
	 * Static so the path of the photo file created before the camera starts is still known in
	 * onActivityResult; for video it is filled from the returned URI instead.
	 */
	private static String mCurrentFilePath;
	/**
	 * Size of sender avatars in dp, converted to pixels in onCreate.
	 */
	private static final int CONTACT_THUMBNAIL_IN_DP = 30;
	private int mContactImageDimenInPx;

	/**
	 * Both default to true so one-to-one chats and groups still being created keep every option;
	 * initView reads the real values for an existing group.
	 */
	private boolean isCreator = true, isMember = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ims_message);

		// The soft keyboard stays hidden when the chat opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		handler = new Handler();
		dataHelper = DataHelper.getInstance(this);

        // A null groupId means a one-to-one chat or a group that has not been created yet.
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        // Falls back to the default label "Group" when no name was passed.
        if (groupName == null || groupName.length() == 0)
            groupName = "Group";

		number = getIntent().getStringExtra("number");
		number = dataHelper.getSubscribedNumber(number);

		boolean createGroup = getIntent().getBooleanExtra("create_group",false);

		// Popup offsets are computed from display metrics before the popup window is built.
		setOffsetsForPopUpWindowPosition();

		popupWindow = new PopupWindow(this);
		popupWindow.setOnDismissListener(this);
		mContactNamesMap = new HashMap<String, String>();

        // The number is read again from the intent; a null number means the chat was opened from a
        // people selection, so the selected numbers form a group.
        number = getIntent().getStringExtra("number");
        if (number == null)
        {
            String[] selectedNumbers = getIntent().getStringArrayExtra("selectednumbers");
            if (selectedNumbers != null)
            {
                // isGroupChat is static and survives earlier chats, so both branches assign it.
                isGroupChat = true;
                numbers = new String[selectedNumbers.length];
                Log.d("MobileDialer","Group members ");
                for (int i = 0; i < selectedNumbers.length; i++)
                {
                    // Each selected number is normalised the same way as a single chat number.
                    numbers[i] = dataHelper.getSubscribedNumber(selectedNumbers[i]);
                    Log.d("MobileDialer", numbers[i] + "");
                }
            }
        } else
            {
                isGroupChat = false;
                number = dataHelper.getSubscribedNumber(number);
            }


		// Kept per instance so onResume can restore the shared static number.
		mNumber = number;
		// initView depends on isGroupChat, numbers and number having been set above.
		initView();

		// A compose extra prefills the input, which is how a forwarded message arrives in the new
		// chat.
		if (getIntent().hasExtra("compose")) {
			composeInvite = getIntent().getStringExtra("compose");
			message.setText(composeInvite);
		}
		// The receiver is registered after initView because its handlers touch the views created
		// there.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		// Broadcasts changestatus = true on the same action this receiver listens to; the receiver
		// finds no status value and no known key in it, so this screen is not changed by it.
		sendIntentMessageOfPresence("changestatus", true);
		// Initial balance and registration state come from static fields; later changes arrive
		// through the receiver.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);

		mContactImageDimenInPx = Util.convertDpToPixel(CONTACT_THUMBNAIL_IN_DP, this);

        if (createGroup)
        {
            // The creategroup broadcast goes out 100 ms after creation; the resulting id comes
            // back through the group_created extra.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendGroupIntentMessageToDialer(numbers,groupName);
                }
            },100);
        }

		mImageReloadSet = new HashSet<String>();

		// With file transfer enabled in a one-to-one chat, the send button starts hidden and the
		// text watcher swaps it with the sound button; otherwise the file and sound buttons are
		// hidden and only send remains.
		if(SIPProvider.getStunInfo().FILE_TRANSFER && !isGroupChat)
		{
			send.setVisibility(View.GONE);
		}
		else
		{
			mFileTransferButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		ACTIVE = true;
		// Restores the static number because another chat instance may have changed it while this
		// one was in the background.
		number = mNumber;
		super.onResume();
		showOptionsLayout.setVisibility(View.GONE);
		ApplicationState.activityResumed();
		// Lets the image fetcher run its tasks again after onPause told them to exit early.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ACTIVE = false;
		// Pending thumbnail work stops early and the cache is flushed so loaded thumbnails are
		// kept when the activity goes to the background.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Marks the app as paused only when the user navigates away, not on every pause such as
		// opening a dialog or picker.
		ApplicationState.activityPaused();
	}

	@SuppressWarnings("deprecation")
	private void sendIntentMessageOfPresence(String key, boolean value) {
		Intent myIntent = new Intent(
				"com.elvalio.itelmobiledialer.messageintent");
		myIntent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is unregistered first so no broadcast reaches a destroyed activity. number
		// is reset for the next instance, unless another chat has already resumed and set it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (!ACTIVE)
			number = "";
		// Stops the progress timer and releases the shared player so playback does not continue
		// after the screen is gone.
		if (progressTimer != null)
			progressTimer.cancel();
		if (audioPlayer != null)
		{
			audioPlayer.release();
			audioPlayer = null;
		}
		super.onDestroy();
		// The thumbnail cache is closed after the activity has finished destroying.
		mImageFetcher.closeCache();
	}

	private void initView() {

		// calculatedMaxWidth = display width − 150 dp; image thumbnails are scaled to this width.
		displayWidth = ImageResizer.getDisplayWidth(this);
		displayHeight = ImageResizer.getDisplayHeight(this);
		calculatedMaxWidth = displayWidth - ImageResizer.convertDpToPixel(MAX_IMAGE_WIDTH_IN_DP, this);

		showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		showOptionsLayout.setVisibility(View.GONE);
		findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
		message = (EditText) findViewById(R.id.message_out);
		// Sending from the keyboard action calls sendMessage and returns false, so the editor's
		// default handling of the action still runs.
		message.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				sendMessage();
				return false;
			}
		});

		// In one-to-one chats with file transfer, an empty input shows the sound button and any
		// text shows the send button, so one of the two is visible at a time.
		if(SIPProvider.getStunInfo().FILE_TRANSFER && !isGroupChat)
		{
			message.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void afterTextChanged(Editable s)
				{
					if (s.length() == 0)
					{
						soundButton.setVisibility(View.VISIBLE);
						send.setVisibility(View.GONE);
					} 
					else
					{
						send.setVisibility(View.VISIBLE);
						soundButton.setVisibility(View.GONE);
					}

				}
			});


		}

		messageList = (ListView) findViewById(R.id.message_list);
		messageList.requestFocus();

		// The adapter starts without a cursor; the loader supplies one through onLoadFinished.
		mAdapter = new MessageAdapter(null);
		messageList.setAdapter(mAdapter);

		// Starts the first load of count × NUM_MSG = 50 messages.
		getSupportLoaderManager().initLoader(0, null, this);

		send = (ImageButton) findViewById(R.id.button_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);

		mFileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
		// The file-transfer, emoticon and sound buttons all go through addOrSwitchFragment, which
		// decides by the view id which fragment fills the shared container.
		mFileTransferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrSwitchFragment(v);
			}
		});


		emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrSwitchFragment(v);
			}
		});


		soundButton = (ImageButton) findViewById(R.id.button_sound);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrSwitchFragment(v);
			}
		});

		state = (ImageView) findViewById(R.id.state);
		contactName = (TextView) findViewById(R.id.name);
		contactNumber = (TextView) findViewById(R.id.number);
		if (isGroupChat)
		{
			state.setVisibility(View.GONE);
		}

		// The subscription state gives a first icon; the presence state read below overrides it
		// for values 1 to 4.
		int subscriptionState = dataHelper.getSubscriptionStateByNumber(number);

		if (subscriptionState == 1) {
			state.setImageResource(android.R.drawable.presence_online);
		} else {
			state
					.setImageResource(android.R.drawable.presence_offline);
		}

		// In a one-to-one chat the header shows the contact name and number, or the number and an
		// unknown label, and the same label is stored in mContactNamesMap for the bubbles.
		if (!isGroupChat) {
			String name = ContactEngine.getContactNamefromNumber(this, number);

			if (name != null && !name.equals("")) {
				contactName.setText(name);
				contactNumber.setText(number);
				mContactNamesMap.put(number, name);
			} else {
				contactName.setText(number);
				contactNumber.setText(R.string.unknown);
				mContactNamesMap.put(number, number);
			}
		} 
		else
		{
            // A group without an id is still being created, so the input is disabled with a
            // waiting hint until group_created arrives.
            updateContactNumbers();
            if (groupId == null)
            {
                contactName.setText(groupName);
                message.setEnabled(false);
                message.setHint("Please wait...");
            }
            else
            {
                groupName = DataHelper.getInstance(this).getGroupName(groupId);
                contactName.setText(groupName);
            }
		}		
		// Presence values 1, 2, 3 and 4 map to online, busy, away and offline; other values leave
		// the icon from the subscription state.
		int presenceState=dataHelper.getPresenceStateByNumber(number);

		if (presenceState == 1)
			state.setImageResource(android.R.drawable.presence_online);
		else if (presenceState==4)
			state.setImageResource(android.R.drawable.presence_offline);
		else if (presenceState==2)
			state.setImageResource(android.R.drawable.presence_busy);
		else if (presenceState==3)
			state.setImageResource(android.R.drawable.presence_away);

		contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
		// Tapping the contact bar closes the options menu and shows the members dialog; a
		// one-to-one chat passes its single number as a one-element array.
		contactInfoBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOptionsMenu.setVisibility(View.GONE);
                if (isGroupChat)
                    showDialog(numbers);
                else
                    showDialog(new String[]{number});
			}
		});

		optionsMenu = (ImageView) findViewById(R.id.imageViewMenu);
		optionsMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleOptionsVisibility();
			}
		});

		mOptionsMenu = findViewById(R.id.include_options_layout);

		TextView addPeopleTextView, leaveChatTextView, removePeopleTextView, changeGroupNameTextView;
		addPeopleTextView = (TextView) findViewById(R.id.textViewAddPeople);
		leaveChatTextView = (TextView) findViewById(R.id.textViewLeaveChat);
		removePeopleTextView = (TextView) findViewById(R.id.textViewRemovePeople);
		changeGroupNameTextView = (TextView) findViewById(R.id.textViewChangeGroupName);

        // A one-to-one chat keeps only the add-people option, which turns the conversation into a
        // new group.
        if (!isGroupChat)
        {
            leaveChatTextView.setVisibility(View.GONE);
            removePeopleTextView.setVisibility(View.GONE);
            changeGroupNameTextView.setVisibility(View.GONE);
        }

        if(groupId != null)
        {
            // The database returns 1 for creator or member; any other value counts as false.
            isCreator = DataHelper.getInstance(this).checkIfCreator(groupId) == 1;
            isMember = DataHelper.getInstance(this).checkIfMember(groupId) == 1;
        }

        // A non-member sees no options and no sending layout until a group_joined broadcast
        // re-enables them.
        if(!isMember)
            disableChat();

        // Only the group creator can remove members.
        if (!isCreator)
            removePeopleTextView.setVisibility(View.GONE);

		mOptionsMenu = findViewById(R.id.include_options_layout);
		// Opens the people picker with the numbers already in the chat; a one-to-one chat also
		// asks it to show a group name field, because the result starts a new group.
		addPeopleTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				toggleOptionsVisibility();

				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				if(!isGroupChat)
                {
                    intent.putExtra("showgroupname",true);
                    intent.putExtra("existingnumbers",new String[]{number});
                }
                else
                    intent.putExtra("existingnumbers",numbers);
				startActivityForResult(intent,REQUEST_SELECT_PEOPLE_FOR_ADD);
			}
		});

		// The picker is limited to current members, and the chosen numbers are removed in
		// onActivityResult.
		removePeopleTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				toggleOptionsVisibility();
				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				intent.putExtra("showonlygroupmembers",true);
				intent.putExtra("existingnumbers",numbers);
				startActivityForResult(intent,REQUEST_SELECT_PEOPLE_FOR_REMOVAL);
			}
		});

        leaveChatTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Broadcasts leavegroup with the group id and closes the chat without waiting for
                // a reply.
                sendIntentMessageToDialer("leavegroup",groupId);
                finish();
            }
        });

        changeGroupNameTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The positive button renames only when getGroupName returns a value, which
                // happens once the dialog's view exists; empty text becomes the default group
                // name.
                final ChangeGroupNameDialogFragment dialog = new ChangeGroupNameDialogFragment();
                dialog.setPositiveButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (dialog.getGroupName() != null)
                            changeGroupName(dialog.getGroupName());
                        dialog.dismiss();
                    }
                });
                dialog.setNegetiveButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(),"dialog");
                // Hides the options menu once the rename dialog is shown.
                toggleOptionsVisibility();
            }
        });

		mPlaceHolder = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_medium);
		mPlaceHolderVideo = BitmapFactory.decodeResource(getResources(),
				R.drawable.video_placeholder);
		mPlaceHolderFile = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_file_icon_big);
		mPlaceHolderAudio = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_audio_file_icon);
		// Square thumbnails are a quarter of the display width, for example 270 px on a 1080 px
		// display.
		mDefaultImageThumbnailWidth = getDisplayWidth() / 4;

		// Thumbnail loading is paused during a fling and resumed for any other scroll state, so
		// decoding does not compete with fast scrolling.
		messageList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState == SCROLL_STATE_FLING)
				{
					Log.d("Mkhan", "Image fetcher paused");
					mImageFetcher.setPauseWork(true);
				} 
				else
				{
					Log.d("Mkhan", "Image fetcher resumed");
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{}
		});
		// The memory part of the thumbnail cache gets 10% of the app's available memory.
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		params.setMemCacheSizePercent(0.1f);

		// The fetcher shows mPlaceHolder until each thumbnail is loaded, keeps its cache through
		// the fragment manager, and fades images in.
		mImageFetcher = new MessageThumbnailImageFetcher(this, mDefaultImageThumbnailWidth, 0);
		mImageFetcher.setLoadingImage(mPlaceHolder);
		mImageFetcher.addImageCache(getSupportFragmentManager(), params);
		mImageFetcher.setImageFadeIn(true);
	}

    /**
     * Resolves each member to a contact name, falling back to the number, and records it in
     * mContactNamesMap so group bubbles show the same label. The header shows only the count, for
     * example "3 participants", and the input is hidden when the group has no members.
     */
    private void updateContactNumbers()
    {
        String numbersString = "";
        String tempString;
        for (int i = 0; i < numbers.length; i++)
        {
            tempString = ContactEngine.getContactNamefromNumber(this,numbers[i]);
            String comma = "";
            if (i < numbers.length - 1)
                comma = ", ";
            if (tempString != null && !tempString.equals(""))
            {
                numbersString += tempString + comma;
                mContactNamesMap.put(numbers[i], tempString);
            }
            else
            {
                numbersString += numbers[i] + comma;
                mContactNamesMap.put(numbers[i], numbers[i]);
            }
        }
        contactNumber.setText(numbers.length + " participants");
        if (numbers.length < 1)
            message.setVisibility(View.GONE);
        else
            message.setVisibility(View.VISIBLE);
    }

    /**
     * Broadcasts the new name for this group and updates the header at once, without waiting for
     * confirmation.
     */
    private void changeGroupName(String newname)
    {
        sendIntentMessageToDialer("changegroupname",groupId,newname);
        groupName = newname;
        contactName.setText(groupName);
    }

    /**
     * Back closes the fragment container first, then the options layout, and only then leaves the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        if(findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE)
            findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        else if(showOptionsLayout.getVisibility() == View.VISIBLE)
            showOptionsLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * Runs the query in the background: group messages by groupId once the id is known, otherwise
     * messages for the chat number, limited to count × NUM_MSG rows (for example 150 after two
     * extra pages). A content observer on MESSAGE_URI makes the loader reload when messages
     * change. An SQLException leaves the cursor null, which onLoadFinished ignores.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loadre = new SQLiteCursorLoader(SendMessageActivity.this) {
			@Override
			public Cursor loadInBackground() {
				Cursor cursor = null;
				try {
					if (isGroupChat && groupId != null)
						cursor = dataHelper.getGroupMessages(groupId, count
								* NUM_MSG);
					else
						cursor = dataHelper.getMessages(number, count * NUM_MSG);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					// row_count is written here on the loader thread and read in onLoadFinished on
					// the main thread.
					row_count = cursor.getCount();
					registerContentObserver(cursor, DataHelper.MESSAGE_URI);
				}

				return cursor;
			}
		};
		return loadre;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			mAdapter.swapCursor(cursor);
			if (row_count < NUM_MSG) {
				position = row_count;
				stop = true;
			} else {
				position = NUM_MSG;
				stop = false;
			}
			Log.d("Position", "" + position);
			if (changePos) {
				if (new_msg) {
					// Selection is posted so it runs after the list has laid out the new cursor.
					messageList.post(new Runnable() {
						@Override
						public void run() {
							Log.d("Going to position", "" + row_count);
							messageList.setSelection(row_count);
						}
					});
					prev_row_count = cursor.getCount();
				} else {
					if (count != prev_count && row_count != prev_row_count) {
						messageList.post(new Runnable() {
							@Override
							public void run() {
								Log.d("Going to position", "" + position);
								messageList.setSelection(position);
							}
						});
						prev_row_count = cursor.getCount();
					} else if (count != prev_count && row_count == prev_row_count) {
						stop = true;
						messageList.post(new Runnable() {
							@Override
							public void run() {
								Log.d("Going to position", "" + 0);
								messageList.setSelection(0);
							}
						});
					} else {
						if (count == prev_count && row_count == prev_count) {
							stop = true;
						}
					}
				}
			}
			// Cleared on every finished load, and prev_count records the page count this load
			// used, so the next load can tell whether a new page was requested.
			new_msg = false;
			prev_count = count;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader is reset.
		mAdapter.swapCursor(null);
	}

	/**
	 * Sends the typed text only while registered; empty input is ignored. new_msg makes the next
	 * load scroll to the bottom. A chat without a groupId sends outgoingmessage with [number,
	 * text], and a group sends outgoinggroupmessage with [groupId, text]. The input is cleared
	 * after the broadcast.
	 */
	private void sendMessage() {
        String message_out = message.getText().toString();
		if (SIPProvider.registrationFlag)
		{
            if (!message.getText().toString().equals("")) 
            {
                new_msg = true;  
                if(groupId == null)
                    sendIntentMessageToDialer("outgoingmessage",
                            dataHelper.getSubscribedNumber(number),
                            message_out);
                else
                    sendIntentMessageToDialer("outgoinggroupmessage",
                            groupId,message_out);
                message.setText("");
            }


		}
		else
		{		
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this, R.string.dialer_not_registered, 0).show();
		}
	}

	/**
	 * Broadcasts outgoingfile with [number, path] while registered; file buttons are hidden in
	 * group chats, so this is used for one-to-one chats.
	 */
	private void sendFile(String path)
	{
		if (SIPProvider.registrationFlag)
		{
				sendIntentMessageToDialer("outgoingfile",
						dataHelper.getSubscribedNumber(number),
						path);
		}
		else
		{		
			Toast.makeText(this, R.string.dialer_not_registered, 0).show();
		}

	}

	/**
	 * Looks up the emoticon by id and appends its shortcut text; setTextKeepState keeps the
	 * current selection and cursor rather than resetting them.
	 */
	@Override
	public void onEmoClick(int emoticonId)
	{
		Emoticon emo = SmiledText.id_map.get(emoticonId);
		message.setTextKeepState(message.getText()+emo.short_cut);
	}	

	private static class EmoHolder
	{
		TextView shortcutText;
		ImageView iconView;
	}

	/**
	 * Grid adapter over a list of emoticons; each cell shows icon and shortcut, and tapping it
	 * appends that shortcut through onEmoClick.
	 */
	public class EmoAdapter extends BaseAdapter
	{
		private ArrayList<Emoticon> menuItems;

		public EmoAdapter(ArrayList<Emoticon> menuItems)
		{
			this.menuItems = menuItems;
		}

		@Override
		public int getCount()
		{
			return menuItems.size();
		}

		@Override
		public Emoticon getItem(int position)
		{
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			EmoHolder holder;
			// Views are recycled through the EmoHolder tag, so only new views are inflated.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				holder = new EmoHolder();
				holder.shortcutText = (TextView) convertView.findViewById(R.id.emo_shortcut);
				holder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (EmoHolder) convertView.getTag();
			}
			final Emoticon emoticon = getItem(position);
			holder.iconView.setImageResource(emoticon.icon);
			holder.shortcutText.setText(emoticon.short_cut);

			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					onEmoClick(emoticon.id);
				}
			});

			return convertView;
		}
	}

	@Override
	public void onDismiss()
	{
		if (forwardText)
		{
			forwardText = false;
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 
			startActivityForResult(intent, PICK_CONTACT_FOR_TEXT);
		}
	}

	/**
	 * Returns the view's bounds in screen coordinates, or null for a null view or a
	 * NullPointerException while locating it; a view at (20, 300) of size 400 × 120 gives Rect(20,
	 * 300, 420, 420).
	 */
	public Rect locateView(View v)
	{
		int[] loc_int = new int[2];
		if (v == null) 
			return null;
		try
		{			
			v.getLocationOnScreen(loc_int);
		}
		catch (NullPointerException npe)
		{
			return null;
		}

		Rect location = new Rect();
		location.left = loc_int[0];
		location.top = loc_int[1];
		location.right = location.left + v.getWidth();
		location.bottom = location.top + v.getHeight();
		return location;
	}

	/**
	 * Slides a view in from one parent width to its left to its own place over 700 ms with an
	 * anticipate-overshoot curve.
	 */
	public Animation inFromLeftAnimation() {

		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(700);
		inFromLeft.setInterpolator(AnimationUtils.loadInterpolator(this,
				android.R.anim.anticipate_overshoot_interpolator));
		return inFromLeft;
	}

	/**
	 * Slides a view from its place one parent width to the right over 500 ms, speeding up as it
	 * goes.
	 */
	public Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Sends one string array extra [destNumber, content] under the given key on the dialer GUI
	 * action.
	 */
	private void sendIntentMessageToDialer(String TYPE ,String destNumber, String content)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(TYPE, new String[] {destNumber,content});
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    /**
     * The text is set through the handler created in onCreate on the main thread, so callers on
     * other threads can update the view.
     */
    public void setBalance(String balance)
    {
        final String text = balance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) findViewById(R.id.info);
                textView.setText(text);
            }
        });
    }

    /**
     * Picks the active or inactive drawable and applies it on the main thread through the handler.
     */
    public void setRegistrationButton(boolean isRegistered)
    {
        final int imageResource;
        if (isRegistered)
            imageResource = R.drawable.active;
        else
            imageResource = R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).
                        setBackgroundResource(imageResource);
            }
        });
    }

    /**
     * Sends a single string extra under the given key on the dialer GUI action.
     */
    private void sendIntentMessageToDialer(String type , String content)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(type,content);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				message.getWindowToken(), 0);
	}

	/**
	 * Removes any fragment already shown under the tag "dialog" and puts the transaction on the
	 * back stack, so Back closes the members dialog.
	 */
	private void showDialog(String[] numbers) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		{
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			IMSGroupMembersDialogFragment dialogFragment = IMSGroupMembersDialogFragment.newInstance(numbers, groupName,groupId);
			dialogFragment.show(ft, "dialog");
		}
	}

	/**
	 * Flips the options panel between GONE and VISIBLE; anything not GONE, including INVISIBLE,
	 * counts as shown.
	 */
	private void toggleOptionsVisibility()
	{
		if (mOptionsMenu.getVisibility() == View.GONE)
		{
			mOptionsMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			mOptionsMenu.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if(requestCode == REQUEST_SELECT_PEOPLE_FOR_ADD)
		{
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> selectedNumbersStrings = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
				// In a group the chosen numbers are joined with ";" and broadcast as
				// addgroupmember [groupId, "a;b"]. In a one-to-one chat this screen closes, the
				// current number is added to the selection, and a new group chat starts with the
				// chosen name.
				if(isGroupChat)
				{
                    String[] selectedNumbers = new String[selectedNumbersStrings.size()];
                    selectedNumbersStrings.toArray(selectedNumbers);
					sendIntentMessageToDialer("addgroupmember", groupId,
											  Util.join(";",selectedNumbers));
				}
				else
				{
                    finish();
                    selectedNumbersStrings.add(number);
                    createNewGroup(groupName,selectedNumbersStrings);
				}
			}
		}
		else if(requestCode == REQUEST_SELECT_PEOPLE_FOR_REMOVAL)
		{
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> selectedNumbersStrings = data
						.getStringArrayListExtra("selectednumbers");
				String[] selectedNumbers = new String[selectedNumbersStrings.size()];
				selectedNumbersStrings.toArray(selectedNumbers);	
				// The numbers to remove are joined with ";" and broadcast with the group id.
				sendIntentMessageToDialer("removegroupmember", groupId,
											Util.join(";",selectedNumbers));
			}
		}
		else if(requestCode == PICK_CONTACT_FOR_TEXT)
		{
			if (resultCode == RESULT_OK)
			{
				// The returned list holds the contact name first, followed by the contact's phone
				// numbers.
				List<String> nameAndPhoneList = new LinkedList<String>();
				nameAndPhoneList = ContactWrapper.getInstance().getNameAndPhoneList(
						this, data.getData());

				int list_length = nameAndPhoneList.size();
				if (list_length < 2)
				{
					Toast.makeText(
							this,
							R.string.no_number_found,
							Toast.LENGTH_LONG).show();
				}
				// The contact has only one number, so no selection dialog is needed.
				// The phone number is at the second index of the list.
				else if (list_length == 2)
				{						
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					// Everything that is not a digit is stripped, so "(555) 123-4567" becomes
					// "5551234567" before the forward chat opens with message_to_copy prefilled.
					String number = nameAndPhoneList.get(1).replaceAll("\\D", "");
					intent.putExtra("number", number);
					intent.putExtra("compose", message_to_copy);						
					startActivity(intent);
				}
				else
				{
					// The contact has several numbers.
					// Ask the user which number to forward the message to.
					createDialogForMultipleNumberSelection(PICK_CONTACT_FOR_TEXT, nameAndPhoneList);
				}

			} else if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this,
						R.string.no_contacts_selected, Toast.LENGTH_SHORT)
						.show();
			}
		}

		else if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// The photo file was created before the camera launched; on success it is added to
				// the gallery and then sent.
				if(mCurrentFilePath != null)
				{
					addToGallery(mCurrentFilePath);								
					Log.d("MobileDialer", "On activity result ok for image capture");								
					Log.d("MobileDialer", "Current photo path : "+ mCurrentFilePath );
					sendFile(mCurrentFilePath);
				}
				else
					Toast.makeText(this, R.string.something_went_wrong, 0).show();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(
						getApplicationContext(),
						R.string.image_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				// On cancel the empty file prepared for the camera is deleted.
				deleteTempFile(mCurrentFilePath);
				Log.d("MobileDialer", "Image capture canceled");								
			}
		}
		else if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
			if (resultCode == RESULT_OK) {
				// The chosen file's path is resolved, sent, and shown in a short toast.
				String filePath = FileUtils.getPath(this, data.getData());
				sendFile(filePath);
				Toast.makeText(this, filePath, Toast.LENGTH_SHORT)
				.show();

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.file_selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == REQUEST_CODE_VIDEO_CAPTURE )
		{
			if(resultCode == RESULT_OK)
			{

				Log.d("MobileDialer", "On activity result ok for Video capture");								

				// The video path is read from the returned media URI, since no file was prepared
				// in advance.
				mCurrentFilePath = getRealPathFromURI(this, data.getData());
				Log.d("MobileDialer", "Current video path "+ mCurrentFilePath );
				sendFile(mCurrentFilePath);
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(
						getApplicationContext(),
						R.string.video_capture_cancelled,
						Toast.LENGTH_SHORT).show();
				// mCurrentFilePath was cleared before the video capture started, so on cancel
				// deleteTempFile receives null and deletes nothing.
				deleteTempFile(mCurrentFilePath);
				Log.d("MobileDialer", "Video capture canceled");								
			}

		}
		else if(requestCode == REQUEST_CODE_IMAGE_GALLERY)
		{
			if(resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				Log.d("MobileDialer", "Uri " + uri);
				String filePath = FileUtils.getPath(this, uri);
				Log.d("MobileDialer", "File path " + filePath);

				// Only files with a local path are sent; a missing path or a non-local file shows
				// a toast instead.
				if(filePath == null || filePath.length() == 0 || !FileUtils.isLocal(filePath))
				{
					Toast.makeText(this, R.string.selected_file_is_not_locally_stored, Toast.LENGTH_LONG).show();
				}
				else
				{
					sendFile(filePath);
				}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
			}			
		}

		// A cancelled or empty result can come back without data, so the extras below are read
		// only when it exists.
		if(data == null)
			return;

		if (data.hasExtra("Return Action")
				&& data.getStringExtra("Return Action").equals(
						"PickFromMultipleContactsForText"))
		{							
			// The number picked in the multiple-number dialog is stripped to digits and a chat
			// opens for it with the copied message.
			String number = data.getStringExtra("NumberPicked");

			Intent intent = new Intent(this, SendMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			number = number.replaceAll("\\D", "");
			intent.putExtra("number",number);
			intent.putExtra("compose", message_to_copy);							
			startActivity(intent);			
		}
	}

    /**
     * Broadcasts creategroup with the members joined by ";" and the group name, for example
     * ["111;222;333", "Group"].
     */
    private void sendGroupIntentMessageToDialer(String[] numbers ,String name)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        String strnum = Util.join(";",numbers);
        intent.putExtra("creategroup",new String[]{strnum,name});
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        toggleOptionsVisibility();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides the options menu and the whole sending layout; enableChat shows both again.
     */
    private void disableChat()
    {
        optionsMenu.setVisibility(View.GONE);
        findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
    }

    private void enableChat()
    {
        optionsMenu.setVisibility(View.VISIBLE);
        findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Starts a new chat instance with selectednumbers and create_group but no number, so that
     * instance becomes a group chat and broadcasts creategroup after 100 ms.
     */
    private void createNewGroup(String groupName, ArrayList<String> selectedNumbers)
    {
        Log.d("MobileDialer","Selected numbers " + selectedNumbers);
        Intent intent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
        intent.putExtra("selectednumbers",selectedNumbers.toArray(new String[selectedNumbers.size()]));
        intent.putExtra("groupname",groupName);
        intent.putExtra("create_group",true);
        startActivity(intent);
    }

	/**
	 * At density 2 this gives a popup 80 px above the bubble, 380 px left of an incoming bubble's
	 * right edge, or 10 px right of an outgoing bubble's left edge.
	 */
	private void setOffsetsForPopUpWindowPosition()
	{
		offsetForPopupWindow = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		rightOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());
		leftOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	}

	/**
	 * Passes the name-and-number list to ConfirmDialogue as a Serializable in a bundle; its result
	 * comes back with request code 0 and is recognised by its "Return Action" extra.
	 */
	private void createDialogForMultipleNumberSelection(int requestCode, List<String> nameAndPhoneList)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("PhoneList", (Serializable)nameAndPhoneList);
		if(requestCode == PICK_CONTACT_FOR_TEXT)
		{					
			Intent intent = new Intent(this, ConfirmDialogue.class);
			intent.putExtra("Action", "PickFromMultipleContactsForText");
			intent.putExtra("ListOfNumbers", bundle);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Maps a number to the label shown for it, filled by the header setup and lazily by bindView,
	 * and holding the number itself when no contact name exists.
	 */
	private HashMap<String, String> mContactNamesMap;
	/**
	 * Request code for the forward contact picker, distinct from the file-transfer codes 101 to
	 * 104 and the people-selection codes.
	 */
	private final int PICK_CONTACT_FOR_TEXT = 100;
	private String composeInvite = "";
	/**
	 * Binds each message row by type and attachment: text bubbles with delivery icons, image,
	 * video, audio or generic file previews, date headers and avatars. It also requests the next
	 * page when the top row is bound.
	 */
	private class MessageAdapter extends CursorAdapter
	{
		/**
		 * At most 100 image dimensions are cached; older entries are evicted by the LruCache.
		 */
		private static final int MAX_NUMBER_OF_CACHED_DIMENSIONS = 100;
		/**
		 * Day, month and year only, so two timestamps on the same day format to the same string
		 * when deciding date headers.
		 */
		DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
		/**
		 * Maps a sender number, or "ownimage" for the user, to a decoded avatar; a null value
		 * records that no picture exists, so the placeholder is used without asking again.
		 */
		private HashMap<String, Bitmap> mContactImageMap;
		private Bitmap mPlaceholderBitmap;
		private LruCache<String, ImageDimension> mImageDimenCache;

		public MessageAdapter(Cursor cursor)
		{
			// autoRequery is off; reloads come from the loader's content observer instead.
			super(SendMessageActivity.this, cursor, false);
			mContactImageMap = new HashMap<String, Bitmap>();
			mPlaceholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
			mImageDimenCache = new LruCache<String, ImageDimension>(MAX_NUMBER_OF_CACHED_DIMENSIONS);
		}

		/**
		 * Compares the row's formatted date with the previous row's and moves the cursor back
		 * afterwards so bindView keeps reading the same row. The first row finds no previous row,
		 * so it gets a header; rows at 23:50 and at 00:10 the next day put a header on the second.
		 */
		public boolean isHeader(Cursor cursor) {

			int cursorPos = cursor.getPosition();
			String currentDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			String prevDate = "";
			if (cursor.moveToPosition(cursorPos - 1)) {
				prevDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			cursor.moveToPosition(cursorPos);

			return (prevDate.equalsIgnoreCase("") || (!currentDate
					.equalsIgnoreCase(prevDate)));
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final ViewHolder holder = (ViewHolder) view.getTag();

			final String message = cursor.getString(cursor
					.getColumnIndex("messagecontent"));
			final long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			String number = cursor.getString(cursor
					.getColumnIndex("number"));

			final Long time = cursor.getLong(cursor
					.getColumnIndex("date"));
			short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
			int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));			

			// File messages are stored as "[file]:" followed by a local path, so
			// "[file]:/sdcard/a.jpg" yields "/sdcard/a.jpg"; other messages have no file path.
			final String capturedFilePath;
			if (message.startsWith(FILE_MESSAGE_PREFIX)) {
				capturedFilePath = message.substring(FILE_MESSAGE_PREFIX.length());
			} else {
				capturedFilePath = null;
			}

			if (isHeader(cursor)) {
				String date = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));

				// The header date becomes the today or yesterday string when it matches the
				// formatted current time or the time 24 hours earlier.
				if (date.equals(dateFormat.format(new Date()))) {
					date = getString(R.string.today);
				} else if (date.equals(dateFormat.format(new Date(System.currentTimeMillis() - (24L * 60 * 60 * 1000))))) {
					date = getString(R.string.yesterday);
				}
				holder.timeHeader.setVisibility(View.VISIBLE);
				holder.timeHeaderText.setText(date);

			} else {
				holder.timeHeader.setVisibility(View.GONE);
			}

			// Type 1 rows use the he layout with sender name and avatar, type 0 rows the me layout
			// with a delivery icon, and type 2 rows only the system text.
			if (messageType == 1)
			{
				holder.me.setVisibility(View.GONE);
				holder.he.setVisibility(View.VISIBLE);
				holder.systemMessageTextView.setVisibility(View.GONE);
				if (capturedFilePath == null) {
					holder.messageHe.setText(SmiledText.getSmiledText(
							context, message));
					holder.messageHe.setVisibility(View.VISIBLE);
				} else {
					holder.messageHe.setVisibility(View.GONE);
				}

				holder.timeHe.setText(
						DateFormat.getTimeInstance(DateFormat.SHORT).format(
								new Date(time)));
				// The sender's label is resolved once and cached, falling back to the raw number
				// when no contact name exists.
				if(mContactNamesMap.get(number) == null)
				{
					String name = ContactEngine.getContactNamefromNumber(SendMessageActivity.this, number);
					if (name != null && !name.equals(""))
						mContactNamesMap.put(number, name);
					else
						mContactNamesMap.put(number,number);
				}
				holder.contactNameHe.setText(mContactNamesMap.get(number));

				holder.he.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View view)
					{
						// The popup is placed relative to the bubble's right edge, with the top
						// clamped to topOffset; the pressed message, the chat number and the time
						// are stored for the popup's actions. Returning false reports the long
						// click as not consumed.
						location_he = locateView(holder.he);

						if(location_he.top < topOffset)
							location_he.top = topOffset;

						popupWindow.showAtLocation(holder.messageHe,
								Gravity.NO_GRAVITY,
								location_he.right + rightOffset,
								location_he.top + offsetForPopupWindow);
						message_to_copy = message;
						number_to_delete = SendMessageActivity.number;
						delete_time = time;

						return false;
					}
				});

				// Tapping an attachment opens it when the file exists on disk and shows a toast
				// otherwise; audio files toggle playback instead of leaving the app.
				holder.multimediaHe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (capturedFilePath != null) {
							File capturedFile = new File(capturedFilePath);

							if (capturedFile.exists()) {
								openFileContent(capturedFile);
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.file_does_not_exist,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				holder.audioContentHe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (capturedFilePath != null) {
							File capturedFile = new File(capturedFilePath);

							if (capturedFile.exists()) {
								openFileContent(capturedFile);
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.file_does_not_exist,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});


			} else if (messageType == 0)
			{
				holder.he.setVisibility(View.GONE);
				holder.me.setVisibility(View.VISIBLE);
				holder.systemMessageTextView.setVisibility(View.GONE);
				if (capturedFilePath == null) {
					holder.messageMe.setText(SmiledText.getSmiledText(
							context, message));
					holder.messageMe.setVisibility(View.VISIBLE);
				} else {
					holder.messageMe.setVisibility(View.GONE);
				}

				holder.timeMe.setText(
						DateFormat.getTimeInstance(DateFormat.SHORT).format(
								new Date(time)));

				// Delivery codes map to icons: 404 failed, 200 sent, 100 pending, −1 trying; any
				// other value leaves the icon unchanged.
				if (deliveryStatus == 404)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
				}
				else if (deliveryStatus == 200)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
				}
				else if (deliveryStatus == 100)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
				}
				else if (deliveryStatus == -1)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
				}

				holder.me.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view)
					{
						location_me = locateView(holder.me);

						if(location_me.top < topOffset)
							location_me.top = topOffset;

						popupWindow.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY, location_me.left
								+ leftOffset, location_me.top + offsetForPopupWindow);
						message_to_copy = message;
						number_to_delete = SendMessageActivity.number;
						delete_time = time;

						return false;
					}
				});

				holder.multimediaMe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (capturedFilePath != null) {
							File capturedFile = new File(capturedFilePath);

							if (capturedFile.exists()) {
								openFileContent(capturedFile);
							} else {
								Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				holder.audioContentMe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (capturedFilePath != null) {
							File capturedFile = new File(capturedFilePath);

							if (capturedFile.exists()) {
								openFileContent(capturedFile);
							} else {
								Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
			else if (messageType == 2)
			{
				holder.me.setVisibility(View.GONE);
				holder.he.setVisibility(View.GONE);
				holder.systemMessageTextView.setVisibility(View.VISIBLE);
				holder.systemMessageTextView.setText(message);
			}


			// Attachments go into the me layout for type 0 rows and into the he layout otherwise.
			if(capturedFilePath != null)
			{
				RelativeLayout multimediaLayout;
				if(messageType == 0)
				{
					multimediaLayout = holder.multimediaMe;
				}
				else
				{
					multimediaLayout = holder.multimediaHe;
				}

				// Status 1000 shows an animated loading GIF in a square with 30 dp margins and a
				// side of calculatedMaxWidth / 2 − 60 dp; with calculatedMaxWidth 630 px at
				// density 3 that is 315 − 180 = 135 px.
				if (deliveryStatus == 1000)
				{
					multimediaLayout.setVisibility(View.VISIBLE);
					int dpSize = ImageResizer.convertDpToPixel(30, SendMessageActivity.this);
					int doubleDpSize = dpSize * 2;
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(calculatedMaxWidth / 2 - doubleDpSize, calculatedMaxWidth / 2 - doubleDpSize);
					layoutParams.setMargins(dpSize, dpSize, dpSize, dpSize);

					final RecyclingImageView progressView = new RecyclingImageView(SendMessageActivity.this);
					progressView.setLayoutParams(layoutParams);

					multimediaLayout.removeAllViews();
					multimediaLayout.addView(progressView);

					Glide.with(SendMessageActivity.this)
							.load(R.drawable.loading_image)
							.asGif()
							.crossFade()
							.into(progressView);
				}
				else
				{
					final File capturedFile = new File(capturedFilePath);

					// The preview is chosen from the file's MIME type, derived from its extension;
					// an unknown type gets the generic file icon.
					int fileType = determineFileType(capturedFile);

					if(fileType == MessageFileType.IMAGE_FILE)
					{
						setImageThumbnail(multimediaLayout, capturedFilePath,
								capturedFile.exists());
					}
					else if(fileType == MessageFileType.VIDEO_FILE)
					{
						setVideoThumbnail(multimediaLayout,capturedFilePath, capturedFile.exists());
					}
					else if(fileType == MessageFileType.AUDIO_FILE)
					{
						setAudioThumbnail(holder, messageType, capturedFilePath);
					}
					else
					{
						setFileThumbnail(multimediaLayout, capturedFilePath);
					}

					// Rows are recycled, so non-audio attachments hide both audio layouts that an
					// earlier audio row may have shown.
					if(fileType != MessageFileType.AUDIO_FILE)
					{
						holder.audioContentHe.setVisibility(View.GONE);
						holder.audioContentMe.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				holder.multimediaMe.setVisibility(View.GONE);
				holder.multimediaHe.setVisibility(View.GONE);
				holder.audioContentHe.setVisibility(View.GONE);
				holder.audioContentMe.setVisibility(View.GONE);
			}

			// Binding the top row while older messages may remain requests one more page: count
			// grows, changePos is set, and the loader restarts with a larger limit.
			if (cursor.getPosition() == 0 && !stop) {
				count++;
				changePos = true;
				getSupportLoaderManager().restartLoader(0, null, 
						SendMessageActivity.this);
			}

			// Type 1 rows load the sender's avatar and force a reload once when that number was
			// queued by an image_updated broadcast; type 0 rows use the user's own picture.
			if (messageType == 1)
			{
				if(mImageReloadSet.contains(number))
				{
					loadSenderImage(number, holder, context, true);
					mImageReloadSet.remove(number);
				}
				else
				{
					loadSenderImage(number, holder, context, false);
				}
			}
			else if (messageType == 0)
			{
				loadOwnImage(holder, context, false);
			}
		}

		/**
		 * Decodes the sender's thumbnail at the avatar size on the calling thread the first time a
		 * number is seen, or when forced, and caches the result; a null result is cached too so
		 * the placeholder is reused.
		 */
		private void loadSenderImage(String number, ViewHolder holder, Context context, boolean forceLoad)
		{
			if (!mContactImageMap.containsKey(number) || forceLoad)
			{
				Bitmap temp = ProfilePicUploadDownloadHelper.getContactThumbnailImage(
						context ,number, mContactImageDimenInPx, mContactImageDimenInPx);

				if(temp == null)
				{
					mContactImageMap.put(number, null);
					holder.contactImageHe.setImageBitmap(mPlaceholderBitmap);
				}
				else
				{
					Log.d("MobileDialer", "bitmap he width " + temp.getWidth() + " height " + temp.getHeight());
					mContactImageMap.put(number, temp);
					holder.contactImageHe.setImageBitmap(temp);
				}
			}
			else
			{
				Bitmap temp = mContactImageMap.get(number);
				if (temp != null)
				{
					holder.contactImageHe.setImageBitmap(temp);
				}
				else
				{
					holder.contactImageHe.setImageBitmap(mPlaceholderBitmap);
				}
			}
		}

		/**
		 * Same caching as loadSenderImage, but under the fixed key "ownimage" for the user's own
		 * picture.
		 */
		private void loadOwnImage(ViewHolder holder, Context context, boolean forceLoad)
		{
			if (!mContactImageMap.containsKey("ownimage") || forceLoad)
			{
				Bitmap temp = ProfilePicUploadDownloadHelper.getOwnThumbnailImage(context,
						mContactImageDimenInPx, mContactImageDimenInPx);

				if(temp != null)
				{
					Log.d("MobileDialer", "bitmap me width " + temp.getWidth() + " height " + temp.getHeight());
					holder.contactImageMe.setImageBitmap(temp);
					mContactImageMap.put("ownimage", temp);
				}
				else
				{
					holder.contactImageMe.setImageBitmap(mPlaceholderBitmap);
					mContactImageMap.put("ownimage", null);
				}
			}
			else
			{
				Bitmap temp = mContactImageMap.get("ownimage");
				if (temp != null)
				{
					holder.contactImageMe.setImageBitmap(temp);
				}
				else
				{
					holder.contactImageMe.setImageBitmap(mPlaceholderBitmap);
				}
			}
		}

		/**
		 * Inflates a row and stores every child view in a ViewHolder tag; LinkMovementMethod makes
		 * links in message text clickable.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.ims_message_row, null);
			ViewHolder holder = new ViewHolder();
			holder.he = (RelativeLayout) view.findViewById(R.id.he);
			holder.me = (RelativeLayout) view.findViewById(R.id.me);
			holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
			holder.timeHeaderText = (TextView) view.findViewById(R.id.time_header_text);			
			holder.messageHe = (TextView) view.findViewById(R.id.message_he);
			holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeHe = (TextView) view.findViewById(R.id.time_he);
			holder.messageMe = (TextView) view.findViewById(R.id.message_me);
			holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeMe = (TextView) view.findViewById(R.id.time_me);
			holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);
			holder.contactImageMe = (ImageView) view.findViewById(R.id.contact_image_me);
			holder.contactImageHe = (ImageView) view.findViewById(R.id.contact_image_he);
			holder.systemMessageTextView = (TextView) view.findViewById(R.id.system_message_text_view);
			holder.contactNameHe = (TextView) view.findViewById(R.id.contact_name_he);
			holder.multimediaMe = (RelativeLayout) view.findViewById(R.id.message_multimedia_me);
			holder.multimediaHe = (RelativeLayout) view.findViewById(R.id.message_multimedia_he);
			holder.audioContentMe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_me);
			holder.audioContentHe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_he);
			holder.audioPlayPauseIconMe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_me);
			holder.audioPlayPauseIconHe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_he);
			holder.playPauseTextMe = (TextView) view.findViewById(R.id.play_pause_textview_me);
			holder.playPauseTextHe = (TextView) view.findViewById(R.id.play_pause_textview_he);
			holder.durationAndMessageMe = (TextView) view.findViewById(R.id.duration_and_message_textview_me);
			holder.durationAndMessageHe = (TextView) view.findViewById(R.id.duration_and_message_textview_he);
			view.setTag(holder);
			return view;
		}

		/**
		 * Scales a downloaded image to calculatedMaxWidth, capping the height at half the display.
		 * For example, with width 630 and display height 1920: a 1200 × 1600 image scales by 0.525
		 * to 630 × 840; a 300 × 2000 image would be 4200 high, so it is capped at 960 and its
		 * width becomes ceil(300 × 0.48) = 144. Any downscale loads at 0.4 size. Images not yet on
		 * disk get a square placeholder.
		 */
		private void setImageThumbnail(RelativeLayout layoutToAttach , String imageURI,
				boolean isImageDownloaded) {
			layoutToAttach.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutToAdd;
			float widthScale, heightScale;
			float sizeMultiplier = 1.0f;
			float fixedWidthScale = 0.4f;

			final RecyclingImageView ourThumbnailView = new RecyclingImageView(SendMessageActivity.this);

			if(isImageDownloaded)
			{
				// Dimensions are cached by path, so the file's size is read only once per image.
				ImageDimension imageDim = getImageDimenFromMemCache(imageURI);
				if (imageDim == null)
				{
					imageDim = ImageResizer.getImageDimensions(imageURI);
					addImageDimenToMemCache(imageURI, imageDim);
				}

				widthScale = ((float) calculatedMaxWidth) / imageDim.imageWidth;
				int imageHeight = (int) Math.ceil(imageDim.imageHeight * widthScale);

				int imageWidth = calculatedMaxWidth;
				if (imageHeight > displayHeight / 2)
				{
					imageHeight = displayHeight / 2;
					heightScale = ((float) imageHeight) / imageDim.imageHeight;
					imageWidth = (int) Math.ceil(imageDim.imageWidth * heightScale);
				}
				else
				{
					heightScale = 1.0f;
				}
				if (widthScale < 1.0f || heightScale < 1.0f)
					sizeMultiplier = fixedWidthScale;
				layoutToAdd = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			}
			else
			{
				layoutToAdd = new RelativeLayout.LayoutParams(mDefaultImageThumbnailWidth, mDefaultImageThumbnailWidth);
			}

			ourThumbnailView.setLayoutParams(layoutToAdd);
			ourThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);

			layoutToAttach.removeAllViews();
			layoutToAttach.addView(ourThumbnailView);		
			if(isImageDownloaded)
			{
				Log.d("MobileDialer", "Size multi "+ sizeMultiplier);
				// Glide loads the file with a 0.2 thumbnail pass first and shows a broken-file
				// drawable when decoding fails.
				Glide.with(SendMessageActivity.this)
						.load(imageURI)
						.crossFade()
						.error(R.drawable.file_broken)
						.sizeMultiplier(sizeMultiplier)
						.thumbnail(0.2f)
						.into(ourThumbnailView);
			}
			else
			{
				ourThumbnailView.setImageBitmap(mPlaceHolder);
			}
		}

		/**
		 * Shows a square center-cropped frame with a centered play icon on top; the frame is
		 * loaded by Glide only when the file exists and the platform is Froyo or later, otherwise
		 * the video placeholder is shown.
		 */
		private void setVideoThumbnail(RelativeLayout layoutToAttach , String videoURI, boolean isVideoDownloaded) {

			layoutToAttach.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutToAdd;
			RelativeLayout.LayoutParams ourPlayIconLParams;

			ImageView ourPlayIconView = new RecyclingImageView(SendMessageActivity.this);
			ourPlayIconLParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ourPlayIconLParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ourPlayIconView.setLayoutParams(ourPlayIconLParams);

			layoutToAdd = new RelativeLayout.LayoutParams(mDefaultImageThumbnailWidth, mDefaultImageThumbnailWidth);
			ImageView ourThumbnailView = new ImageView(SendMessageActivity.this);
			ourThumbnailView.setLayoutParams(layoutToAdd);
			ourThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			layoutToAttach.removeAllViews();
			layoutToAttach.addView(ourThumbnailView);
			layoutToAttach.addView(ourPlayIconView);

			ourPlayIconView.setImageResource(R.drawable.av_play_over_video_holo_dark);

			if (isVideoDownloaded && Utils.hasFroyo())
			{
				Glide.with(SendMessageActivity.this)
						.load(videoURI)
						.crossFade()
						.error(R.drawable.file_broken)
						.sizeMultiplier(0.6f)
						.into(ourThumbnailView);
			}
			else
			{
				ourThumbnailView.setImageBitmap(mPlaceHolderVideo);
			}
		}

		private void setAudioThumbnail(RelativeLayout layoutToAttach , String audioURI) {

			layoutToAttach.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutToAdd;

			layoutToAdd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ImageView ourThumbnailView = new ImageView(SendMessageActivity.this);
			ourThumbnailView.setLayoutParams(layoutToAdd);
			ourThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);

			layoutToAttach.removeAllViews();
			layoutToAttach.addView(ourThumbnailView);

			ourThumbnailView.setImageBitmap(mPlaceHolderAudio);
		}

		/**
		 * Creates an AudioMessage for the path, reading its duration, and binds it to the me or he
		 * play controls. The multimedia layout is hidden in favour of the audio layout.
		 * Registering it by path lets a tap find the views bound last.
		 */
		private void setAudioThumbnail(ViewHolder holder, int messageType, String audioURI)
		{
			AudioMessage audioMessage = new AudioMessage(audioURI);
			if (messageType == 0)
			{
				audioMessage.setPlayPauseIconImageView(holder.audioPlayPauseIconMe);
				audioMessage.setPlayPauseTextView(holder.playPauseTextMe);
				audioMessage.setDurationTextView(holder.durationAndMessageMe);
				holder.audioContentMe.setVisibility(View.VISIBLE);
				holder.multimediaMe.setVisibility(View.GONE);
			}
			else
			{
				audioMessage.setPlayPauseIconImageView(holder.audioPlayPauseIconHe);
				audioMessage.setPlayPauseTextView(holder.playPauseTextHe);
				audioMessage.setDurationTextView(holder.durationAndMessageHe);
				holder.audioContentHe.setVisibility(View.VISIBLE);
				holder.multimediaHe.setVisibility(View.GONE);
			}

			SendMessageActivity.this.audioMessageMap.put(audioURI, audioMessage);
		}

		/**
		 * Generic files get a fixed file icon at its natural size; the preview does not depend on
		 * the file's contents.
		 */
		private void setFileThumbnail(RelativeLayout layoutToAttach,
				String imageURI) {

			layoutToAttach.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutToAdd;

			layoutToAdd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ImageView ourThumbnailView = new ImageView(SendMessageActivity.this);
			ourThumbnailView.setLayoutParams(layoutToAdd);
			ourThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);

			layoutToAttach.removeAllViews();
			layoutToAttach.addView(ourThumbnailView);

			ourThumbnailView.setImageBitmap(mPlaceHolderFile);
		}

		/**
		 * Uses the MIME type from the file's extension: audio toggles in-place playback through
		 * audioMessageMap, creating the shared player on first use; other types open in an
		 * external viewer with ACTION_VIEW; an unknown type shows a toast.
		 */
		private void openFileContent(File file) {

			String fileType = determineFileMimeType(file);
			Log.d("Mkhan", "File Name " + file.getName() + " Type " + fileType);
			if (fileType != null)
			{
				if(fileType.contains("audio"))
				{
                    try
                    {
                        String audioFilePath = file.getAbsolutePath();
                        Log.i("asif", "filePath: " +audioFilePath);
                        AudioMessage audioMessage = audioMessageMap.get(audioFilePath);
						if(audioMessage != null)
						{
							if(audioMessage.isCurrentlyPlaying())
							{
								audioPlayer.pauseAudio(audioMessage);
							}
							else
							{
								if(audioPlayer == null)
									audioPlayer = new AudioPlayer();
								audioPlayer.playOrResumeAudio(audioMessage);
							}
						}
                    }
                    catch (Exception e)
                    {
						e.printStackTrace();
                        Log.e("Asif","Exception in opening audio file");
                    }
                }
				else
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					intent.setDataAndType(Uri.fromFile(file), fileType);
					startActivity(intent);
				}

			} 
			else
			{
				Log.d("Mkhan", "Showing alert dialog: can not determine file type");
				Toast.makeText(getApplicationContext( ), R.string.can_not_determine_file_type, Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Matches substrings of the MIME type, so "image/jpeg" becomes IMAGE_FILE and "video/mp4"
		 * becomes VIDEO_FILE; null or "application/pdf" becomes GENERIC_FILE.
		 */
		private int determineFileType(File file)
		{
			String fileType = determineFileMimeType(file);
			int type;
			if(fileType != null)
			{
				if(fileType.contains("image"))
				{
					type = MessageFileType.IMAGE_FILE;
				}
				else if(fileType.contains("video"))
				{
					type = MessageFileType.VIDEO_FILE;
				}
				else if(fileType.contains("audio"))
				{
					type = MessageFileType.AUDIO_FILE;
				}
				else
				{
					type = MessageFileType.GENERIC_FILE;
				}
			}
			else
			{
				type = MessageFileType.GENERIC_FILE;
			}

			return type;
		}

		/**
		 * Stores the dimension only when the path has no entry yet.
		 */
		private void addImageDimenToMemCache(String key, ImageDimension value)
		{
			if(getImageDimenFromMemCache(key) == null)
			{
				mImageDimenCache.put(key, value);
			}
		}

		private ImageDimension getImageDimenFromMemCache(String key)
		{
			return mImageDimenCache.get(key);
		}

		/**
		 * Takes the extension from the file's URL form and maps it through the platform MIME
		 * table, for example "clip.mp4" to "video/mp4"; returns null when no mapping is found or
		 * an exception is caught.
		 */
		private String determineFileMimeType(File file) {

			try
			{
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
				return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				Log.e("MobileDialer", "Eexeption in determineFileMimeType");
			}
			return null;
		}
	}

	private void sendMessage(int messageType, String multimediaMessagePath)
	{
		Log.d("MobileDialer", "MessageType " + messageType);
		new_msg = true;

		MessageEntry msgEntry = new MessageEntry();
		sCallerId = getPreferences(MODE_PRIVATE).getInt(CALLER_ID_KEY, 0);
		msgEntry.callerId = String.valueOf(sCallerId++);
		getPreferences(MODE_PRIVATE).edit().putInt(CALLER_ID_KEY, sCallerId).commit();
		msgEntry.delivery_status = 200;
		msgEntry.number = number;
		msgEntry.time = System.currentTimeMillis();
		if (Math.random() < 0.5) {
			msgEntry.type = 0;
			Log.d("MobileDialer", "Sent message");
		} else {
			msgEntry.type = 1;
			Log.d("MobileDialer", "Recieved Message");
		}
		msgEntry.status = 1;
		if(messageType == SendMessageType.TEXT_MESSAGE)
		{
			Log.d("MobileDialer", "Text message");
			msgEntry.content =message.getText().toString();
			message.setText("");
		}
		else
		{
			Log.d("MobileDialer", "Multimedia message");
			msgEntry.content = FILE_MESSAGE_PREFIX + multimediaMessagePath;
		}


		Log.d("MobileDialer", "Call create message entry");
		dataHelper.createMessageLog(msgEntry);
	}	

	/**
	 * Opens the system picker for external images; a failure to start the activity is caught and
	 * logged.
	 */
	private void dispatchImageGalleryIntent ()
	{
		Intent chooserIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE_GALLERY);	
		} catch(Exception Ex) {
			Ex.printStackTrace();
		}
	}
	/**
	 * Runs only when some app can take pictures. createImageFile sets mCurrentFilePath and returns
	 * the target file, which is passed as the output URI. If the file cannot be created, the
	 * camera is not launched.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try
			{
				photoFile = createImageFile();
			} catch (IOException ex)
			{
				Log.e("MobileDialer", "" + ex);
			}

			// Continue only if the File was successfully created
			if (photoFile != null)
			{
				takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));

				startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
			}
		}		
	}

	/**
	 * mCurrentFilePath is cleared so a cancelled capture deletes nothing; on success the path
	 * comes from the returned URI.
	 */
	private void dispatchTakeVideoIntent() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			mCurrentFilePath = null;
			startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO_CAPTURE);
		}		
	}

	/**
	 * Builds a temp file named "JPEG_" + a yyyyMMdd_HHmmss timestamp in GMT + "_" + random digits
	 * + ".jpg" in the public Pictures directory (or Pictures under external storage before Froyo).
	 * mkdir creates only that last directory level. The path is saved for onActivityResult.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timeStamp = sdf.format(new Date());


		String imageFileName = "JPEG_" + timeStamp + "_";

		File storageDir = null;

		if(Utils.hasFroyo())
		{
			storageDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);

			if(!storageDir.exists())
				storageDir.mkdir();
		}
		else
		{
			storageDir = new File (
					Environment.getExternalStorageDirectory(),"Pictures");
			if(!storageDir.exists())
				storageDir.mkdir();
		}

		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);

		mCurrentFilePath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Pressing the button whose fragment is shown hides the container. Any other press shows the
	 * container and replaces its fragment with a new instance for that button, tagged by its
	 * constant.
	 */
	private void addOrSwitchFragment(View view)
	{
		if(lastclickedView == view.getId() && emoPadContainer.getVisibility() == View.VISIBLE)
		{
			emoPadContainer.setVisibility(View.GONE);
			return;
		}

		lastclickedView = view.getId();
		emoPadContainer.setVisibility(View.VISIBLE);
		if(view.getId() == R.id.button_emoticon)
		{			
			Fragment emoPadFragment = new EmoPadFragment();
			getSupportFragmentManager().beginTransaction().
			replace(R.id.emo_pad_container, emoPadFragment, SendMessageActivity.EMO_PAD_FRAGMENT_TAG).commit();
		}
		else if(view.getId() == R.id.button_filetransfer)
		{
			Fragment fileTransferOptionsFragment = new FileTransferOptionsFragment();
			getSupportFragmentManager().beginTransaction().
			replace(R.id.emo_pad_container, fileTransferOptionsFragment, SendMessageActivity.FILE_TRANSFER_FRAGMENT_TAG).commit();
		}
		else if(view.getId() == R.id.button_sound)
		{
			Fragment soundRecorderFragment = new SoundRecorderFragment();
			getSupportFragmentManager().beginTransaction().
			replace(R.id.emo_pad_container, soundRecorderFragment, SendMessageActivity.SOUND_RECORDER_FRAGMENT_TAG).commit();
		}
	}

	/**
	 * Option 0 takes a photo, 1 records video, 2 opens the gallery, and 3 opens the file chooser;
	 * 4 and any other id do nothing.
	 */
	@Override
	public void onOptionClicked(int optionId)
	{
		if(optionId == 0)
		{
			dispatchTakePictureIntent();
		}
		else if(optionId == 1)
		{
			dispatchTakeVideoIntent();
		}
		else if (optionId == 4)
		{
			// No action for this option.
		}
		else if(optionId == 3)
		{
			Intent chooseFileIntent = new Intent(SendMessageActivity.this, FileChooserActivity.class);
			startActivityForResult(chooseFileIntent , REQUEST_CODE_CHOOSE_FILE);
		}
		else if(optionId == 2)
		{
			dispatchImageGalleryIntent();
		}
	}

	@Override
	public void onRecordingFinished(String filePath) {
		if(filePath != null) {
			Log.d("MobileDialer", "Audio file path " + filePath);
			emoPadContainer.setVisibility(View.GONE);
			sendFile(filePath);
		}
	}

	/**
	 * Asks the media scanner to index the file so the captured photo appears in the gallery; any
	 * exception is logged.
	 */
	private void addToGallery(String filePath)
	{
		Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		try
		{
			File file = new File(filePath);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);		
		} catch (Exception e)
		{
			Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
			e.printStackTrace();
		}

	}



	@SuppressWarnings("deprecation")
	private void deleteTempFile(String pathOfFileTodeleted)
	{
		if (pathOfFileTodeleted == null)
		{
			return;
		}
		try
		{
			File imageFileToDeleted = new File(pathOfFileTodeleted);
			imageFileToDeleted.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private int getDisplayWidth()
	{
		int displayWidth = 0;
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			displayWidth = display.getWidth();
		}
		else
		{
			Point screenSize = new Point();
			display.getSize(screenSize);
			displayWidth = screenSize.x;
		}

		return displayWidth;
	}

	/**
	 * Reads the file path from the DATA column of the first row for the URI; the cursor is closed
	 * in the finally block whether or not the read succeeds.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri)
	{
		Cursor cursor = null;
		try
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Attachment kinds returned by determineFileType; the values are only compared with each
	 * other.
	 */
	private interface MessageFileType
	{
		public static final int IMAGE_FILE = 100;
		public static final int VIDEO_FILE = 101;
		public static final int AUDIO_FILE = 102;
		public static final int GENERIC_FILE = 103;
	}

	private interface SendMessageType
	{
		public static final int TEXT_MESSAGE = 0;
		public static final int IMAGE_MESSAGE = 1;
		public static final int VIDEO_MESSAGE = 2;
		public static final int AUDIO_MESSAGE = 3;
		public static final int FILE_MESSAGE = 4;
	}

	/**
	 * Extra key whose int value (1 to 4) carries a presence change to mMessageReceiver.
	 */
	public static final String STATUS_CHANGED = "status_changed";
	/**
	 * Marks message content that names a local file rather than text; bindView strips it to get
	 * the path.
	 */
	public static final String FILE_MESSAGE_PREFIX = "[file]:";
	/**
	 * One MediaPlayer subclass shared by all audio rows; it keeps the screen on and plays on the
	 * music stream.
	 */
	class AudioPlayer extends MediaPlayer
	{

		AudioMessage currentMessage = null;

		public AudioPlayer()
		{
			this.setScreenOnWhilePlaying(true);
			this.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		public void playOrResumeAudio(final AudioMessage audioMessage)
		{
			try
			{
				if(this.isPlaying())
				{
					pauseAudio(currentMessage);
				}
				currentMessage = audioMessage;
				this.setDataSource(
						audioMessage.getFilePath()
				);
				this.setOnCompletionListener(new OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						// On completion the player is reset, the message rewinds to 0, and the row
						// shows the play icon with the full duration.
						reset();
						audioMessage.setCurrentPosition(0);
						audioMessage.changeViewsWhenPaused();
						audioMessage.setDurationText(audioMessage.getDuration());
					}
				});
				audioPlayer.prepare();
				int position = audioMessage.getCurrentPosition();
				audioPlayer.seekTo(position);
				audioPlayer.start();

				if(progressTimer != null)
					progressTimer.cancel();

				// The timer copies the player's position into the message each second, which also
				// refreshes the time shown in the row.
				progressTimer = new CountDownTimer(audioMessage.getDuration() - position, 1000) {
					long elapsed = position;
					@Override
					public void onTick(long millisUntilFinished) {
						elapsed = elapsed+1000;
						audioMessage.setCurrentPosition(audioPlayer.getCurrentPosition());
					}

					@Override
					public void onFinish() {

					}
				}.start();
				audioMessage.changeViewsPlayed();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ArithmeticException e) {
				e.printStackTrace();
			}
		}

		public void pauseAudio(final AudioMessage audioMessage)
		{
			audioMessage.setCurrentPosition(this.getCurrentPosition());
			audioPlayer.pause();
			audioPlayer.reset();
			audioMessage.setIsCurrentlyPlaying(false);
			audioMessage.changeViewsWhenPaused();

			progressTimer.cancel();
		}

	}

	/**
	 * The single progress timer for whichever audio message is playing; it is cancelled when
	 * playback starts, on pause and in onDestroy.
	 */
	CountDownTimer progressTimer = null;

	/**
	 * Ties one audio file to the play/pause icon, label and duration text of the row that showed
	 * it last, along with its playback position and playing flag.
	 */
	class AudioMessage
	{
		ImageView playPauseIcon;
		TextView playPauseTextView;
        TextView durationTextView;
		long currentPosition = 0;
		boolean playing = false;
		String filePath;
		long duration;

		public AudioMessage(String filePath)
		{
			this.filePath = filePath;
            duration = getDurationInMilliSeconds(this.filePath);
		}

        /**
         * Reads METADATA_KEY_DURATION in milliseconds; returns 0 when the file cannot be opened or
         * the value cannot be parsed.
         */
        private long getDurationInMilliSeconds(String filePath)
        {
            try
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    retriever.setDataSource(filePath);
                }
                catch (IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                    retriever.release();
                    return 0;
                }
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Asif", "Duration before parsing - " + time);
                retriever.release();
                return Long.parseLong(time);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Marks the message as playing and switches the row to the pause icon and label.
         */
        public void changeViewsPlayed()
		{
			playing = true;
			playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_pause));
			playPauseTextView.setText(getResources().getString(R.string.pause_audio_im));
		}

		/**
		 * Marks the message as not playing and switches the row back to the play icon and label.
		 */
		public void changeViewsWhenPaused()
		{
			playing = false;
			playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
			playPauseTextView.setText(getResources().getString(R.string.play_audio_im));
		}

        /**
         * Formats milliseconds as m:ss, for example 125400 giving minute 2 and second 5, so
         * "2:05"; zero or negative gives "0:00".
         */
        public String parseDuration(long durationInMilliseconds)
        {
            if (durationInMilliseconds <= 0)
                return "0:00";
            final int second = (int) (durationInMilliseconds % (60 * 1000)) / 1000;
            final int minute = (int) durationInMilliseconds / (60 * 1000);
            String time = minute + ":" + (second < 10 ? "0" + second : second);
            Log.d("Asif", "Duration after parsing - " + time);
            return time;
        }

        public long getDuration()
		{
			return duration;
		}

		public void setDuration(long duration)
		{
			this.duration = duration;
		}

		public String getFilePath()
		{
			return filePath;
		}

		public void setFilePath(String filePath)
		{
			this.filePath = filePath;
		}

		/**
		 * Converts the long position with intValueExact, so a value above Integer.MAX_VALUE throws
		 * ArithmeticException instead of wrapping.
		 */
		public int getCurrentPosition() throws ArithmeticException {
			BigDecimal positionAsBigDecimal = new BigDecimal(currentPosition);
			return positionAsBigDecimal.intValueExact();
		}

		public void setCurrentPosition(long currentPosition)
		{
			this.currentPosition = currentPosition;
            setDurationText(currentPosition);
        }

		public boolean isCurrentlyPlaying()
		{
			return playing;
		}

		public void setIsCurrentlyPlaying(boolean isCurrentlyPlaying)
		{
			playing = isCurrentlyPlaying;
		}

		public ImageView getPlayPauseIcon()
		{
			return playPauseIcon;
		}

		/**
		 * Resets the icon to play because the row view may be recycled from a message that was
		 * playing.
		 */
		public void setPlayPauseIconImageView(ImageView imageView) {
			playPauseIcon = imageView;
			playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
		}

		public void setPlayPauseIcon(Context context, int resourceId)
		{
			playPauseIcon.setImageDrawable(getResources().getDrawable(resourceId));
		}

		public TextView getPlayPauseTextView()
		{
			return playPauseTextView;
		}

		/**
		 * Resets the label to the play text for the same reason as the icon.
		 */
		public void setPlayPauseTextView(TextView textView) {
			playPauseTextView = textView;
			playPauseTextView.setText(R.string.play_audio_im);
		}

		public void setPlayPauseTextViewText(String text)
		{
			playPauseTextView.setText(text);
		}

        /**
         * Shows the file's total duration at bind time padded as "   (1:07)   ", or "00:00" when
         * it cannot be read.
         */
        public void setDurationTextView(TextView textView)
        {
            durationTextView = textView;
            durationTextView.setText("   (" + getDuration(filePath) + ")   ");
        }

        private String getDuration(String filePath)
        {
            try
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    retriever.setDataSource(filePath);
                }
                catch (IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                    retriever.release();
                    return "00:00";
                }
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Asif", "Duration before parsing - " + time);
                retriever.release();

                final long timeInMilliseconds = Long.parseLong(time);
                final int second = (int) (timeInMilliseconds % (60 * 1000)) / 1000;
                final int minute = (int) timeInMilliseconds / (60 * 1000);
                String timeString = minute + ":" + (second < 10 ? "0" + second : second);
                Log.d("Asif", "Duration after parsing - " + timeString);
                return timeString;
            } catch (Exception e) {
                return "00:00";
            }
        }

        /**
         * Shows the given position in the same padded format as the total duration.
         */
        public void setDurationText(long currentPosition)
        {
            String duration = parseDuration(currentPosition);
            durationTextView.setText("   (" + duration + ")   ");
        }
    }

	/**
	 * Rename dialog whose button listeners are attached in onCreateView, so they must be set
	 * before show. getGroupName returns null before the view exists, the default name for empty
	 * input, and the typed text otherwise.
	 */
	public static class ChangeGroupNameDialogFragment extends DialogFragment
    {
        private static final String DEFAULT_GROUP_NAME = "Group";
        private Button mCancelButton, mOkButon;
        private EditText mGroupNameEditText;
        private View.OnClickListener mPositiveButtonListener, mNegetiveButtonListener;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Shown without a title, using the borderless dialog style.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_No_Border);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
        {
            View convertView = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout, container,false);

            mCancelButton = (Button) convertView.findViewById(R.id.buttonCancel);
            mOkButon = (Button) convertView.findViewById(R.id.buttonOK);
            mGroupNameEditText = (EditText) convertView.findViewById(R.id.editTextGroupName);

            if(mPositiveButtonListener != null)
            {
                mOkButon.setOnClickListener(mPositiveButtonListener);
            }

            if(mNegetiveButtonListener != null)
            {
                mCancelButton.setOnClickListener(mNegetiveButtonListener);
            }

            return convertView;
        }

        public ChangeGroupNameDialogFragment setPositiveButton(View.OnClickListener positiveButtonListener)
        {
            mPositiveButtonListener = positiveButtonListener;
            return this;
        }

        public ChangeGroupNameDialogFragment setNegetiveButton(View.OnClickListener negetiveButtonListener)
        {
            mNegetiveButtonListener = negetiveButtonListener;
            return this;
        }

        public String getGroupName()
        {
            if (mGroupNameEditText != null)
            {
                String name = mGroupNameEditText.getText().toString();
                if (name.length() > 0)
                    return mGroupNameEditText.getText().toString();
                else
                    return DEFAULT_GROUP_NAME;
            } else
                return null;
        }
    }
}
