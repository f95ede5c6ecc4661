package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The start command (see README): launches RootActivity as the launcher does, with the stand-in
 * servers running, lets the main looper run for -Dstart.seconds (default 30), then saves the
 * screen to target/start.png and the log to target/start.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("start.dir", "target") + "/start.log"), true);
        AppHost host = new AppHost().configure();
        RootActivity root = host.launch();
        host.run(Long.getLong("start.seconds", 30) * 1000);
        View screen = root.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, 480, 800);
        // The current tab's own window is drawn into the tab host's content area.
        Activity tab = root.getCurrentActivity();
        View content = root.findViewById(android.R.id.tabcontent);
        if (tab != null) {
            int[] at = new int[2];
            content.getLocationInWindow(at);
            canvas.translate(at[0], at[1]);
            draw(tab.getWindow().getDecorView(), canvas, content.getWidth(), content.getHeight());
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.dir", "target") + "/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
