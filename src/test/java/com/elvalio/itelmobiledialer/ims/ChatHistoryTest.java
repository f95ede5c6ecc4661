/*
 * Checks the IM tab's chat and group-chat histories through Robolectric. Messages are written
 * straight into DataHelper; the two history fragments are then found in the IM activity and their
 * lists polled. list measures and lays out the ListView at 480 by 1600 on each call so that its
 * rows exist as children. rows reads the adapter count, and row finds a displayed row by its text.
 * The tests search, tick rows and delete, and check that select-all under a search removes only
 * the rows that were found.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IM tab's chat and group chat histories: list, search, delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
    private AppHost host;

    /**
     * host is still null if configure threw before the assignment.
     */
    @After
    public void stop() {
        if (host != null)
            host.stopServices();
    }

    /** A message as DialerService stores it when it arrives or is sent. */
    private static MessageEntry message(String number, String text, int type, String groupId) {
        MessageEntry m = new MessageEntry();
        m.number = number;
        m.content = text;
        m.type = type;
        m.time = System.currentTimeMillis();
        // nanoTime gives each message its own callerId, even for messages made within the same
        // millisecond.
        m.callerId = "id" + System.nanoTime();
        m.delivery_status = 200;
        m.groupId = groupId;
        return m;
    }

    private static ListView list(Fragment page) {
        ListView list = page.getView().findViewById(R.id.ims_history);
        // Measuring and laying out makes the ListView create its child rows; without this, row
        // would find no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static int rows(Fragment page) {
        // Returns -1 while no adapter is set, telling a list not yet loaded apart from an empty
        // one.
        return list(page).getAdapter() == null ? -1 : list(page).getAdapter().getCount();
    }

    private static View row(Fragment page, String text) {
        ListView list = list(page);
        // Only displayed rows are children, so this finds rows within the 1600-pixel height,
        // matched on the text in each row's pcl_duration view.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.pcl_duration)).getText().toString().contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** Starts the app with a chat from alice and one to another user in the message log. */
    private RootActivity startWithTwoChats() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 20000));
        DataHelper db = DataHelper.getInstance(root);
        db.createMessageLog(message("8801700000001", "hello from alice", 1, ""));
        db.createMessageLog(message("8801700000002", "lunch at noon", 0, ""));
        return root;
    }

    @Test
    public void historiesListSearchAndDelete() throws Exception {
        RootActivity root = startWithTwoChats();
        DataHelper db = DataHelper.getInstance(root);
        db.createGroup(AppHost.USER, "g1", "Team", "8801700000001;8801700000002", 1);
        db.createGroupMessageLog(message("8801700000001", "team meeting", 1, "g1"));

        root.getTabHost().setCurrentTabByTag("im");
        IMSFragmentActivity im = (IMSFragmentActivity) root.getLocalActivityManager().getActivity("im");
        IMSHistoryFragment chats = (IMSHistoryFragment) im.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IMSHistoryFragment).findFirst().get();
        IMSGroupHistoryFragment groups = (IMSGroupHistoryFragment) im.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IMSGroupHistoryFragment).findFirst().get();
        // Three rows, the two chats plus the group's message, so the chat history also lists group
        // chats.
        assertTrue("chats and the group listed", host.runUntil(() -> rows(chats) == 3 && row(chats, "team meeting") != null, 5000));

        // search
        ((EditText) chats.getView().findViewById(R.id.searchText)).setText("lunch");
        // The search narrows the adapter itself to the one matching chat.
        assertTrue("found", host.runUntil(() -> rows(chats) == 1 && row(chats, "lunch at noon") != null, 5000));
        ((EditText) chats.getView().findViewById(R.id.searchText)).setText("");
        assertTrue("all again", host.runUntil(() -> rows(chats) == 3, 5000));

        // delete one chat: the delete button shows the checkboxes, tick one, delete
        im.findViewById(R.id.delete_ims_log).performClick();
        row(chats, "lunch at noon").findViewById(R.id.item_select).performClick();
        chats.getView().findViewById(R.id.take_action).performClick();
        // Only the ticked chat is gone; the other chat and the group remain.
        assertTrue("one chat deleted", host.runUntil(() -> rows(chats) == 2 && row(chats, "lunch at noon") == null, 5000));

        // group page: listed, then delete all
        im.findViewById(R.id.group_messages).performClick();
        assertTrue("group listed", host.runUntil(() -> rows(groups) == 1 && row(groups, "team meeting") != null, 5000));
        im.findViewById(R.id.delete_ims_log).performClick();
        groups.getView().findViewById(R.id.edit_option_select_all).performClick();
        groups.getView().findViewById(R.id.take_action).performClick();
        // Deleting every group also drops the group row from the chat history, leaving one chat.
        assertTrue("groups deleted", host.runUntil(() -> rows(groups) == 0 && rows(chats) == 1, 5000));
    }

    @Test
    public void selectAllUnderASearchDeletesOnlyWhatWasFound() throws Exception {
        RootActivity root = startWithTwoChats();

        root.getTabHost().setCurrentTabByTag("im");
        IMSFragmentActivity im = (IMSFragmentActivity) root.getLocalActivityManager().getActivity("im");
        IMSHistoryFragment chats = (IMSHistoryFragment) im.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IMSHistoryFragment).findFirst().get();
        assertTrue("chats listed", host.runUntil(() -> rows(chats) == 2, 5000));

        // search, then select all found and delete
        ((EditText) chats.getView().findViewById(R.id.searchText)).setText("lunch");
        assertTrue("found", host.runUntil(() -> rows(chats) == 1 && row(chats, "lunch at noon") != null, 5000));
        im.findViewById(R.id.delete_ims_log).performClick();
        // With the search still applied, select-all ticks only the one row that was found.
        chats.getView().findViewById(R.id.edit_option_select_all).performClick();
        chats.getView().findViewById(R.id.take_action).performClick();
        ((EditText) chats.getView().findViewById(R.id.searchText)).setText("");
        // Clearing the search shows what survived: the chat the search did not match.
        assertTrue("the chat not found is kept", host.runUntil(() -> rows(chats) == 1 && row(chats, "hello from alice") != null, 5000));
    }
}
