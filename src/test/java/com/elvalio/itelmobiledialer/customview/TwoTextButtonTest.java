/*
 * Checks that a TwoTextButton already laid out is invalidated when given new captions, and that
 * drawing it with a null sub caption does not throw.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A shown two-caption button takes new captions at once; a missing sub caption draws as none. */
@RunWith(RobolectricTestRunner.class)
public class TwoTextButtonTest {

    @Test
    public void newCaptionsAreDrawnWithoutASubCaption() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwoTextButton button = new TwoTextButton(activity, Robolectric.buildAttributeSet().build());
        // Gives the button a size so it can be invalidated and drawn.
        button.layout(0, 0, 200, 60);
        // Clears the flag set by layout so only setText can set it again.
        shadowOf(button).clearWasInvalidated();
        String noSubCaption = null;
        // Passes a null sub caption through a typed variable.
        button.setText("Call", noSubCaption);
        assertTrue("redrawn", shadowOf(button).wasInvalidated());
        // Draws onto a bitmap of the button's size; the test passes if this does not throw with no
        // sub caption.
        button.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
    }
}
