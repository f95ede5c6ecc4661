/*
 * Drives the dial pad's keys and checks how they edit the NumberView around its cursor and
 * selection. Each step builds on the number left by the one before, so changing one step changes
 * the expected values of all later steps. Digit keys insert at the cursor or replace a selection,
 * delete removes the character before the cursor or the selection, and long presses on delete and
 * 0 clear the number or add '+'.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad's keys edit its NumberView at the cursor; delete removes before the cursor. */
@RunWith(RobolectricTestRunner.class)
public class NumberViewTest {
    /**
     * Created in the test and stopped in stop().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void keysAndDeleteEditTheNumberAtTheCursor() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        NumberView number = pad.findViewById(R.id.number);

        // The view may format the number with separators, so the digits are checked through
        // getNumberOnly and the cursor must end up at the text's end.
        press(pad, R.id.button_5, R.id.button_5, R.id.button_5, R.id.button_1, R.id.button_2);
        assertEquals("digits stay in order while the number is formatted", "55512", pad.getNumberOnly());
        assertEquals(number.length(), number.getSelectionStart());
        // A long press on delete clears the number so the next steps start from empty text.
        pad.findViewById(R.id.delete).performLongClick();
        press(pad, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_star, R.id.button_hash);
        assertEquals("123*#", pad.getNumber());
        // The cursor sits after "1", so 9 goes in between: "123*#" becomes "1923*#" and the cursor
        // moves to 2.
        number.setSelection(1);
        press(pad, R.id.button_9);
        assertEquals("the digit goes in at the cursor", "1923*#", pad.getNumber());
        assertEquals(2, number.getSelectionStart());
        // With the cursor at 2, delete removes the 9 before it.
        press(pad, R.id.delete);
        assertEquals("delete removes the character before the cursor", "123*#", pad.getNumber());
        // At position 0 there is nothing before the cursor, so the text must not change.
        number.setSelection(0);
        press(pad, R.id.delete);
        assertEquals("nothing before the cursor to delete", "123*#", pad.getNumber());
        // Positions 1 to 3 of "123*#" cover "23", which 7 replaces to give "17*#".
        number.setSelection(1, 3);
        press(pad, R.id.button_7);
        assertEquals("a digit replaces a partial selection", "17*#", pad.getNumber());
        // Positions 1 to 3 of "17*#" cover "7*", which delete removes to give "1#".
        number.setSelection(1, 3);
        press(pad, R.id.delete);
        assertEquals("delete removes a selection", "1#", pad.getNumber());
        number.selectAll();
        press(pad, R.id.button_5);
        assertEquals("a digit replaces the whole selected number", "5", pad.getNumber());
        // The long press must add only '+', not a '0' from a click as well.
        pad.findViewById(R.id.button_0).performLongClick();
        assertEquals("long press on 0 gives only '+'", "5+", pad.getNumber());
        pad.findViewById(R.id.delete).performLongClick();
        assertEquals("long press on delete clears", "", pad.getNumber());
    }

    /**
     * performClick returns true only when a click listener ran, so each key is also checked to
     * have one.
     */
    private static void press(ITelMobileDialerGUI pad, int... keys) {
        for (int key : keys)
            assertTrue(pad.findViewById(key).performClick());
    }
}
