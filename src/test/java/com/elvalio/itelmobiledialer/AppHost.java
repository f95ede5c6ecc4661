package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowTabHost;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.money.MoneyTransferServer;
import standin.picture.ProfilePictureService;
import standin.sip.Switch;
import standin.topup.TopUpServer;
import standin.web.AccountWebService;

/**
 * Plays the device's part for the start and the tests: runs the stand-in servers, writes the
 * operator's configuration, creates the activities and services that the app starts, destroys
 * the activities that finish and hands their results back, and lets the main looper run.
 */
@SuppressWarnings("unchecked")
public class AppHost {
    public static final String USER = "8801700000000", PIN = "1234";
    public static Switch switchServer;
    public static TopUpServer topUpServer;
    public static MoneyTransferServer moneyServer;
    public static ProfilePictureService pictureService;
    private static AppHost current;

    public final List<Activity> activities = new ArrayList<>();
    /** Intents the app sent to activities outside it (the phone's dialer, the browser...). */
    public final List<Intent> external = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private int startId;
    private final Map<Activity, Map<String, ActivityController<? extends Activity>>> tabs = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> shownTab = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** Who asked for each intent started for a result, and with which request code. */
    private final Map<Object, Object[]> requests = new IdentityHashMap<>();

    public static synchronized void startServers() throws Exception {
        System.setProperty("standin.web.accounts", USER + ":" + PIN + ":10.00,8801700000001:5678:10.00,8801700000002:9012:10.00");
        try {
            AccountWebService.start();
        } catch (BindException e) {
            // already serving in this JVM, started from another Robolectric sandbox
        }
        if (switchServer == null) {
            Properties p = new Properties();
            p.setProperty("port", "0");
            p.setProperty("log", "false");
            switchServer = new Switch(p).start();
        }
        if (topUpServer == null) {
            topUpServer = TopUpServer.start(0);
            moneyServer = MoneyTransferServer.start(0);
            pictureService = ProfilePictureService.start(0);
            topUpPort = inPieces(topUpServer.port());
            moneyPort = inPieces(moneyServer.port());
        }
    }

    private static int topUpPort, moneyPort;

    /** A port passing connections on to port; each answer reaches the app in two pieces, as a network may hand it on. */
    private static int inPieces(int port) throws IOException {
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket app = relay.accept(), server = new Socket(InetAddress.getLoopbackAddress(), port);
                    pipe(app, server, false);
                    pipe(server, app, true);
                }
            } catch (IOException ignored) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return relay.getLocalPort();
    }

    private static void pipe(Socket from, Socket to, boolean inPieces) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                for (int n; (n = from.getInputStream().read(b)) > 0; ) {
                    int half = inPieces ? n / 2 : n;
                    to.getOutputStream().write(b, 0, half);
                    if (inPieces) {
                        Thread.sleep(50);
                        to.getOutputStream().write(b, half, n - half);
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The operator's configuration: the switch address in the settings, the features in STUN_INFO.txt. */
    public AppHost configure() throws Exception {
        resetSingletons();
        current = this;
        startServers();
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port()))
                .putString("TEMP_PIN", PIN).commit();
        StunInfo info = new StunInfo();
        info.IM = info.SMS = info.TOPUP = info.VAS = info.VIDEO = info.FILE_TRANSFER = info.IVR = info.RATE = info.SUPPORT = info.CALLTHROUGH = true;
        info.IVR_EXTENSION.append("5000");
        info.VOICE_MAIL_EXTENSION.append("5001");
        info.SUPPORT_EXTENSION.append("5002");
        info.smsServerPort = switchServer.smsPort();
        info.mobileTopUpServerPort = topUpPort;
        info.moneyTransferIP.append("127.0.0.1");
        info.moneyTransferPort = moneyPort;
        info.profilePictureBaseUrl.append(pictureService.url());
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
        out.writeObject(info);
        out.close();
        return this;
    }

    public RootActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RootActivity.class);
        return (RootActivity) start(intent);
    }

    /** Runs the main looper until the condition holds or the time is up; tells whether it held. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            startRequested();
            do
                while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    startRequested();
                }
            while (destroyFinished());
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    public void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /** Opens the More tab and clicks its menu entry with the given label, as the user taps them. */
    public static void clickMenu(RootActivity root, int label) {
        root.getTabWidget().getChildTabViewAt(3).performClick();
        Activity more = root.getLocalActivityManager().getActivity("more");
        GridView menu = more.findViewById(com.elvalio.mobiledialer.dialer.R.id.more_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (((TextView) item.findViewById(com.elvalio.mobiledialer.dialer.R.id.menu_icon_text)).getText().toString().equals(more.getString(label)))
                item.findViewById(com.elvalio.mobiledialer.dialer.R.id.menu_icon).performClick();
        }
    }

    /** The newest live activity of the given class, or null. */
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (cls.isInstance(activities.get(i)) && !activities.get(i).isFinishing())
                return cls.cast(activities.get(i));
        return null;
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /**
     * Destroys the started services, so the next test starts afresh: DialerService stops its SIP
     * agent and closes the database helper on a thread of its own, which this waits for.
     */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        try {
            Field helper = DataHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            runUntil(() -> {
                try {
                    return helper.get(null) == null;
                } catch (IllegalAccessException e) {
                    return true;
                }
            }, 5000);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's singletons keep the previous test's application and receivers: start them afresh. */
    private static void resetSingletons() throws ReflectiveOperationException {
        RootActivity.SPLASH_FLAG = true; // as in a new process: the splash starts the service before the tabs bind to it
        for (Field f : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"), DataHelper.class.getDeclaredField("instance"),
                MediaDataPlayer.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void startRequested() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // the binder is there before onCreate's posts run, as the platform binds only to a created service
                controller = Robolectric.buildService(classOf(name).asSubclass(Service.class), intent);
                services.put(name, controller);
                shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
                controller.create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                start(intent);
            else
                external.add(intent);
        }
    }

    /**
     * Robolectric keeps a TabHost's specs without starting their activities: like the platform's
     * LocalActivityManager, this starts the current tab's activity as a child of the tab host,
     * and pauses the one it replaces.
     */
    private void showCurrentTab(TabActivity host) {
        String tag = host.getTabHost().getCurrentTabTag();
        if (tag == null)
            return;
        Map<String, ActivityController<? extends Activity>> tabs = this.tabs.computeIfAbsent(host, h -> new HashMap<>());
        ActivityController<? extends Activity> current = tabs.get(tag);
        if (current != null && current == shownTab.get(host))
            return;
        if (shownTab.get(host) != null)
            shownTab.get(host).pause();
        if (current == null) {
            Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
            current = Robolectric.buildActivity(classOf(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            shadowOf(current.get()).setParent(host);
            current.setup();
            tabs.put(tag, current);
            try {
                Field records = LocalActivityManager.class.getDeclaredField("mActivities");
                records.setAccessible(true);
                Constructor<?> record = Class.forName("android.app.LocalActivityManager$LocalActivityRecord").getDeclaredConstructor(String.class, Intent.class);
                record.setAccessible(true);
                Object entry = record.newInstance(tag, intent);
                Field activity = entry.getClass().getDeclaredField("activity");
                activity.setAccessible(true);
                activity.set(entry, current.get());
                ((Map<String, Object>) records.get(host.getLocalActivityManager())).put(tag, entry);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            current.resume();
        }
        shownTab.put(host, current);
        shadowOf(host).setCurrentActivity(current.get());
    }

    /** Shows a tab host's current tab as soon as it is added or chosen, as the platform does. */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowTabHost {
        @RealObject
        private TabHost tabHost;

        @Implementation
        @Override
        protected void addTab(TabHost.TabSpec spec) {
            // the platform's tab indicator: a view holding the label under android.R.id.title
            TextView title = new TextView(tabHost.getContext());
            title.setId(android.R.id.title);
            title.setText(shadowOf(spec).getIndicatorLabel());
            title.setPadding(8, 24, 8, 24);
            FrameLayout indicator = new FrameLayout(tabHost.getContext());
            indicator.addView(title);
            int index = tabHost.getTabWidget().getChildCount();
            indicator.setOnClickListener(v -> tabHost.setCurrentTab(index)); // a tap on it chooses the tab
            tabHost.getTabWidget().addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            super.addTab(spec);
            current.showCurrentTab((TabActivity) tabHost.getContext());
        }

        @Implementation
        @Override
        protected void setCurrentTab(int index) {
            super.setCurrentTab(index);
            current.showCurrentTab((TabActivity) tabHost.getContext());
        }

        @Implementation
        @Override
        protected void setCurrentTabByTag(String tag) {
            super.setCurrentTabByTag(tag);
            current.showCurrentTab((TabActivity) tabHost.getContext());
        }
    }

    private Activity start(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                classOf(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        requests.put(controller.get(), requests.remove(intent));
        return controller.setup().get();
    }

    /** Answers a request the app made to an activity outside it (a picker, the camera), as that activity would. */
    public void answer(Object request, int resultCode, Intent data) {
        Object[] asked = requests.remove(request);
        shadowOf((Activity) asked[0]).internalCallDispatchActivityResult(null, (int) asked[1], resultCode, data);
    }

    /**
     * Like the platform, destroys the activities that finished (and the tabs of a finished tab
     * host), handing each one's result to the activity that asked for it; tells whether it did.
     */
    private boolean destroyFinished() {
        for (Activity a : activities)
            if (a.isFinishing()) {
                activities.remove(a);
                ActivityController<? extends Activity> controller = controllers.remove(a).pause();
                if (requests.get(a) != null)
                    answer(a, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                controller.stop().destroy();
                for (ActivityController<? extends Activity> tab : tabs.getOrDefault(a, Map.of()).values())
                    (tab == shownTab.get(a) ? tab.pause() : tab).stop().destroy();
                return true;
            }
        return false;
    }

    /** Notes which activity started an intent for a result, so its result goes back there. */
    @Implements(Instrumentation.class)
    public static class InstrumentationShadow extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            if (requestCode >= 0)
                current.requests.put(intent, new Object[] {target, requestCode});
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
