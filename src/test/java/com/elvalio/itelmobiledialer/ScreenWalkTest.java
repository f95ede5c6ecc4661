/*
 * Drives the app through AppHost by touches only and checks the layout of each screen it reaches.
 * A touch is a down and an up event sent to the window that lies on top at the view's centre,
 * after which the main looper runs so that any activity started or finished is handled. windows()
 * rebuilds the window stack on every call: the top activity, the current tab's activity placed in
 * the tab host's content, then the other root views of the window manager, each treated as modal.
 * check() walks the view trees of the shown windows and adds each problem to faults, which the
 * test requires to be empty at its end, so one run reports every fault.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the screens from the start by touch on a phone of 360 by 740 dp, drawn with native
 * graphics: each tab and the pages in it, each entry of the More menu, and the dial pad's call
 * choice. On every screen each control that shows (a clickable view, a text, an image) must have a
 * size, lie on the screen and take a touch at its centre; the walk itself goes on by touches only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class ScreenWalkTest {
    /**
     * Sizes are in px; under the mdpi qualifier 1 dp is 1 px, so these match the configured 360 by
     * 740 dp screen.
     */
    private static final int WIDTH = 360, HEIGHT = 740;
    private AppHost host;
    private RootActivity root;
    /**
     * Collected rather than asserted at once, so that every screen is still walked after the first
     * fault.
     */
    private final List<String> faults = new ArrayList<>();

    /** A window on the screen: its root view and where it lies. */
    private static class Window {
        /**
         * The window's root view; it is laid out at 0,0 and its place on the screen is kept in x
         * and y.
         */
        final View view;
        final int x, y;
        /**
         * True for dialogs and pop-ups: touch() and touched() stop at a modal window even for a
         * point outside it, as a dialog blocks what lies under it.
         */
        final boolean modal;

        Window(View view, int x, int y, boolean modal) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.modal = modal;
        }
    }

    @Test
    public void everyControlWithinThreeTouchesShowsAndTakesATouch() throws Exception {
        // Must run before the app draws with native graphics.
        openJavaIo();
        TestContacts.register();
        host = new AppHost().configure();
        try {
            root = host.launch();
            // Waits up to 20 s for all five tabs; the tab indices 0 to 4 below depend on this.
            assertTrue(host.runUntil(() -> root.getTabWidget().getTabCount() == 5, 20000));
            for (int tab = 0; tab < 5; tab++) {
                // The tab indicator's click listener, set by AppHost's tab host shadow, calls
                // setCurrentTab, so the touch alone switches the tab.
                touch(root.getTabWidget().getChildTabViewAt(tab));
                assertEquals(tab, root.getTabHost().getCurrentTab());
                check("tab " + tab);
            }
            // the pages inside the history and chat tabs
            for (int[] page : new int[][] {{2, R.id.voip_call_tab, 0}, {2, R.id.top_ups, 1}, {4, R.id.group_messages, 1}, {4, R.id.status, 2}}) {
                touch(root.getTabWidget().getChildTabViewAt(page[0]));
                touch(root.getCurrentActivity().findViewById(page[1]));
                assertEquals(page[2], ((ViewPager) root.getCurrentActivity().findViewById(R.id.viewPager)).getCurrentItem());
                check("tab " + page[0] + " page " + page[2]);
            }
            // a contact's details from the dial pad's phone book, a call's details from the history
            TestContacts.insert(root, StructuredName.DISPLAY_NAME, "Alice", "+8801700000001", Phone.TYPE_MOBILE);
            CallLogEntry call = new CallLogEntry();
            // The number is later found by its text on the history tab's row.
            call.number = "15555550123";
            call.time = System.currentTimeMillis();
            call.callCost = "0.02";
            call.callType = "Wi-Fi/Data";
            DataHelper.getInstance(root).createCallLog(call);
            touch(root.getTabWidget().getChildTabViewAt(0));
            touch(root.getCurrentActivity().findViewById(R.id.contact_icon));
            touch(text(host.find(PhoneBookContainerActivity.class), "Alice"));
            assertNotNull(host.find(ShowDetailsActivity.class));
            check("contact details");
            // Finished activities are removed on the next looper run, so the tab host is on top
            // again for the next touch.
            host.find(ShowDetailsActivity.class).finish();
            host.find(PhoneBookContainerActivity.class).finish();
            touch(root.getTabWidget().getChildTabViewAt(2));
            touch(text(root.getCurrentActivity(), "15555550123"));
            // A dialog adds a root view through the window manager, which windows() lists last and
            // marks modal.
            assertTrue("the call's details show", windows().get(windows().size() - 1).modal);
            check("call details");
            touch(ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo));
            assertFalse("the call's details close", windows().get(windows().size() - 1).modal);
            // a chat from the chat tab's list
            MessageEntry message = new MessageEntry();
            message.number = "8801700000001";
            message.content = "lunch at noon";
            message.time = System.currentTimeMillis();
            message.callerId = "walk";
            DataHelper.getInstance(root).createMessageLog(message);
            touch(root.getTabWidget().getChildTabViewAt(4));
            touch(root.getCurrentActivity().findViewById(R.id.messages));
            // The row is waited for because the chat list can fill only after later looper tasks.
            assertTrue(host.runUntil(() -> text(root.getCurrentActivity(), "lunch at noon") != null, 5000));
            touch(text(root.getCurrentActivity(), "lunch at noon"));
            assertNotNull(host.find(SendMessageActivity.class));
            check("chat");
            host.find(SendMessageActivity.class).finish();
            // each entry of the More menu opens its screen
            touch(root.getTabWidget().getChildTabViewAt(3));
            Activity more = root.getCurrentActivity();
            GridView menu = more.findViewById(R.id.more_menu_list);
            // These six buttons lie outside the grid: the index first covers the grid's items,
            // then these, so with n items i = n picks the recharge button.
            List<View> entries = new ArrayList<>();
            for (int id : new int[] {R.id.rechargeButton, R.id.myAccButton, R.id.ratesButton, R.id.inviteButton, R.id.settingsButton, R.id.supportButton})
                entries.add(more.findViewById(id));
            for (int i = 0; i < menu.getAdapter().getCount() + entries.size(); i++) {
                View entry;
                // Measuring and laying out again brings the grid's children up to date with its
                // current scroll.
                windows(); // lays out the menu as it is after the last screen closed
                if (i < menu.getAdapter().getCount()) {
                    // Scrolls until item i has a child view whose bottom lies within the grid; the
                    // child index is i minus the first visible position, e.g. item 5 with position
                    // 3 first is child 2.
                    while (menu.getLastVisiblePosition() < i || menu.getChildAt(i - menu.getFirstVisiblePosition()).getBottom() > menu.getHeight()) {
                        menu.scrollListBy(50); // as a finger scrolls the menu
                        windows();
                    }
                    entry = menu.getChildAt(i - menu.getFirstVisiblePosition()).findViewById(R.id.menu_icon);
                } else {
                    entry = entries.get(i - menu.getAdapter().getCount());
                }
                // An entry answers either by opening an activity or by showing a toast.
                int before = host.activities.size(), toasts = ShadowToast.shownToastCount();
                touch(entry);
                assertTrue("More entry " + i + " answers", host.activities.size() > before || ShadowToast.shownToastCount() > toasts);
                if (host.activities.size() > before) {
                    Activity opened = host.activities.get(host.activities.size() - 1);
                    check(opened.getClass().getSimpleName());
                    opened.finish();
                    // Lets the looper destroy the finished activity, so that windows() no longer
                    // takes it as the top.
                    host.run(300);
                }
                if (root.getTabHost().getCurrentTab() != 3) // a call from the menu goes by the dial pad
                    touch(root.getTabWidget().getChildTabViewAt(3));
            }
            // the dial pad: a number typed on the keys, then the call choice
            touch(root.getTabWidget().getChildTabViewAt(0));
            Activity dialPad = root.getCurrentActivity();
            for (int key : new int[] {R.id.button_5, R.id.button_5, R.id.button_5, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4})
                touch(dialPad.findViewById(key));
            // Dashes the number field may show are removed before comparing.
            assertEquals("5551234", ((TextView) dialPad.findViewById(R.id.number)).getText().toString().replace("-", ""));
            touch(dialPad.findViewById(R.id.call));
            assertTrue("the call choice shows", windows().get(windows().size() - 1).modal);
            check("call choice");
            // Joining the faults makes the failure message list each of them.
            assertEquals("", String.join("\n", faults));
        } finally {
            // Runs even after a failed assertion, so the services' teardown does not leak into the
            // next test.
            host.stopServices();
        }
    }

    /** The shown text view of the activity that holds the text (a list row's line). */
    private static View text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The platform matches text views whose text contains the string, ignoring case; the first
        // in traversal order is returned, and null when none matches, which the runUntil condition
        // relies on.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Touches the view at its centre, as a finger would: the window on top there takes it. */
    private void touch(View view) throws InterruptedException {
        assertNotNull(view);
        List<Window> windows = windows();
        // The last window whose tree holds the view gives the point; when none holds it, the touch
        // lands at 0,0.
        int x = 0, y = 0;
        for (Window w : windows)
            if (within(view, w.view)) {
                int[] at = place(view, w.view);
                x = w.x + at[0] + view.getWidth() / 2;
                y = w.y + at[1] + view.getHeight() / 2;
            }
        // Goes from the topmost window down; coordinates are sent relative to that window's
        // origin.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window w = windows.get(i);
            if (w.modal || x >= w.x && y >= w.y && x < w.x + w.view.getWidth() && y < w.y + w.view.getHeight()) {
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same point 50 ms apart make a click.
                w.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - w.x, y - w.y, 0));
                w.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - w.x, y - w.y, 0));
                break;
            }
        }
        // Gives the click's effects, started activities and finished ones 800 ms of looper time.
        host.run(800);
    }

    /**
     * The windows on the screen, laid out as the device lays them out: the top activity, the
     * current tab's activity inside the tab host's content, then dialogs and pop-ups.
     */
    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        Set<View> activities = new HashSet<>();
        Activity top = null;
        // top becomes the last activity not finishing; every activity's decor view, finished or
        // not, is noted so it is not taken again as a pop-up.
        for (Activity a : host.activities) {
            activities.add(a.getWindow().getDecorView());
            if (!a.isFinishing())
                top = a;
        }
        // The tab activities' decor views are noted too, as they are placed inside the tab host's
        // content instead.
        for (String tag : new String[] {"dialpad", "topup", "history", "more", "im"}) {
            Activity tab = root.getLocalActivityManager().getActivity(tag);
            if (tab != null)
                activities.add(tab.getWindow().getDecorView());
        }
        View decor = top.getWindow().getDecorView();
        layout(decor, WIDTH, HEIGHT, View.MeasureSpec.EXACTLY);
        windows.add(new Window(decor, 0, 0, false));
        // The tab's decor gets the content area's size and its offset in the host's decor, so the
        // host must be laid out first.
        if (top instanceof TabActivity && ((TabActivity) top).getCurrentActivity() != null) {
            View content = top.findViewById(android.R.id.tabcontent);
            View tab = ((TabActivity) top).getCurrentActivity().getWindow().getDecorView();
            layout(tab, content.getWidth(), content.getHeight(), View.MeasureSpec.EXACTLY);
            int[] at = place(content, decor);
            windows.add(new Window(tab, at[0], at[1], false));
        }
        // Each remaining visible root view other than a toast is added above the activities as
        // modal.
        for (View view : rootViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (activities.contains(view) || view.getVisibility() != View.VISIBLE || params.type == WindowManager.LayoutParams.TYPE_TOAST)
                continue;
            // Width and height come from the layout params when positive, else from the screen;
            // only MATCH_PARENT height is exact, so a WRAP_CONTENT dialog is measured at most 740
            // px high.
            layout(view, params.width > 0 ? params.width : WIDTH, params.height > 0 ? params.height : HEIGHT,
                    params.height == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            int x = params.x, y = params.y;
            // Only centring is handled: a 300 px wide dialog centred horizontally gets x += (360 -
            // 300) / 2 = 30; other gravities keep params.x and params.y.
            if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
                x += (WIDTH - view.getWidth()) / 2;
            if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
                y += (HEIGHT - view.getHeight()) / 2;
            windows.add(new Window(view, x, y, true));
        }
        return windows;
    }

    /**
     * Width is always exact; the view is placed at 0,0 because its screen offset lives in Window.
     */
    private static void layout(View view, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            // WindowManagerGlobal.mViews holds the root view of each added window; it is copied
            // into a new list before use.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Notes each control on the screen that is 0 px, off the screen or covered from a touch. */
    private void check(String screen) {
        List<Window> windows = windows();
        // Starts at the top window and steps down while neither it nor the one below is modal and
        // it lies below the top edge: a tab host at y 0 and its tab at y > 0 are checked together,
        // while a dialog on top is checked alone.
        int first = windows.size() - 1;
        while (first > 0 && !windows.get(first).modal && !windows.get(first - 1).modal && windows.get(first).y > 0)
            first--; // a tab's activity shows together with its tab host
        for (Window w : windows.subList(first, windows.size()))
            check(screen, windows, w, w.view);
    }

    private void check(String screen, List<Window> windows, Window window, View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A control is a clickable view, a non-empty text, or an image with a drawable.
        boolean control = view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        // Views inside scrolling or paging containers are skipped, as they may lie out of sight.
        if (control && !scrolled(view)) {
            int[] at = place(view, window.view);
            int x = window.x + at[0], y = window.y + at[1];
            String name = screen + ": " + name(view);
            // The checks go in order: size, then screen bounds, then for enabled clickable views
            // whether a touch at the centre reaches the view or one of its descendants; a null
            // result counts as covered.
            if (view.getWidth() == 0 || view.getHeight() == 0)
                faults.add(name + " is 0 px");
            else if (x < 0 || y < 0 || x + view.getWidth() > WIDTH || y + view.getHeight() > HEIGHT)
                faults.add(name + " lies off the screen at " + x + "," + y);
            else if (view.isClickable() && view.isEnabled() && !within(touched(windows, x + view.getWidth() / 2, y + view.getHeight() / 2), view))
                faults.add(name + " is covered from a touch");
        }
        // Children of a visible group are checked whether or not the group is a control.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                check(screen, windows, window, ((ViewGroup) view).getChildAt(i));
    }

    /** The view that a touch at this point of the screen reaches: the topmost that takes it. */
    private static View touched(List<Window> windows, int x, int y) {
        // A modal window ends the search even when nothing in it takes the touch, returning null.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window w = windows.get(i);
            View view = touched(w.view, x - w.x, y - w.y);
            if (view != null || w.modal)
                return view;
        }
        return null;
    }

    private static View touched(View view, int x, int y) {
        // Invisible views and points outside the bounds take nothing.
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight())
            return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last-drawn first; a point y 20 in a group scrolled 100 down
            // reaches a child at top 110 at its own y 20 + 100 - 110 = 10.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                View reached = touched(child, x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop());
                if (reached != null)
                    return reached;
            }
        }
        // A non-clickable view with nothing clickable under the point yields null, so earlier
        // siblings are tried.
        return view.isClickable() ? view : null;
    }

    /** Whether the view lies in something that scrolls or pages, so that it may be out of sight. */
    private static boolean scrolled(View view) {
        // RecyclerView is matched by class name, so no dependency on its class is needed.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent())
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView
                    || parent instanceof ViewPager || parent.getClass().getName().endsWith("RecyclerView"))
                return true;
        return false;
    }

    /**
     * The view itself counts as within.
     */
    private static boolean within(View view, View ancestor) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent())
            if (v == ancestor)
                return true;
        return false;
    }

    /**
     * The view must lie in windowRoot's tree, since each parent is cast to View; each parent's
     * scroll offset is subtracted.
     */
    private static int[] place(View view, View windowRoot) {
        int x = 0, y = 0;
        for (View v = view; v != windowRoot; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            x += v.getLeft() - parent.getScrollX();
            y += v.getTop() - parent.getScrollY();
        }
        return new int[] {x, y};
    }

    private static String name(View view) {
        // Views without an id are named by class and text only.
        String id = view.getId() > 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        return view.getClass().getSimpleName() + id + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }

    /**
     * Robolectric's native graphics close a decoded file through java.io.FileDescriptor's private
     * field, which Java 17 opens only when asked (--add-opens java.base/java.io): ask here.
     */
    private static void openJavaIo() throws ReflectiveOperationException {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // The JDK's internal Unsafe instance is read from its private static field.
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Method open = Module.class.getDeclaredMethod("implAddOpens", String.class);
        // Writes true into the Method's access override flag at the offset Accessible's boolean
        // has, so invoke skips the access check on this non-public method.
        unsafe.putBoolean(open, unsafe.objectFieldOffset(Accessible.class.getDeclaredField("override")), true);
        // Opens java.io in java.base, Object's module, to the unnamed modules.
        open.invoke(Object.class.getModule(), "java.io");
    }

    /** Lays out its field as java.lang.reflect.AccessibleObject lays out its first one. */
    @SuppressWarnings("unused")
    private static class Accessible {
        boolean override;
    }
}
