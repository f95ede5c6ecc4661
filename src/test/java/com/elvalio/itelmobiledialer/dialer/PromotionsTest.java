/*
 * One test walks both promotion paths. With the account opted in, the settings' promotions entry
 * opens SipRegistrationSplashPage, which loads the LOAD page. After 6 s of looper time the page
 * shows the promotion layout, and after 5 s more the recharge button, which closes the page and
 * opens RechargeMainActivity. After registration, a number typed on the top-up tab leads to the
 * product fragment, whose promotion opens PromoWebViewActivity with the TOPUP page and no recharge
 * choice. The finally block stops the services even when an assertion fails.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsTest;
import com.elvalio.itelmobiledialer.topup.TigoTopUpSelectProductFragment;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.web.AccountStore;

/**
 * The registration page registers again and asks for the promotion (*UTTCHECKPROMOS LOAD);
 * after its wait it shows the promotion page with the recharge choice, which opens the recharge
 * hub. The top-up screen's promotion (TOPUP) opens PromoWebViewActivity without that choice.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    @Test
    public void promotionPages() throws Exception {
        AppHost host = new AppHost().configure();
        // The account is opted in before launch; the stored optin preference is checked once the
        // page has loaded.
        AccountStore.get().accounts.get(AppHost.USER).optin = true;
        try {
            RootActivity root = host.launch();
            MultiphoneSettingsTest.open(host, root).findViewById(R.id.promotions_layout).performClick();
            assertTrue(host.runUntil(() -> host.find(SipRegistrationSplashPage.class) != null, 5000));
            SipRegistrationSplashPage page = host.find(SipRegistrationSplashPage.class);
            WebView web = page.findViewById(R.id.webView1);
            assertTrue("promotion", host.runUntil(() -> "https://www.voiceapp.example/promo/LOAD".equals(shadowOf(web).getLastLoadedUrl()), 10000));
            assertTrue("opted in", root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("optin", false));
            // Before any looper time passes, the promotion layout is still hidden.
            assertEquals(View.GONE, page.findViewById(R.id.promo_root_layout).getVisibility());
            // idleFor moves the main looper clock forward so delayed tasks run without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, page.findViewById(R.id.promo_root_layout).getVisibility());
            // Showing the promotion also hides the registration layout.
            assertEquals(View.GONE, page.findViewById(R.id.registration_layout).getVisibility());
            // Five more seconds bring up the recharge choice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(View.VISIBLE, page.findViewById(R.id.recharge_button_layout).getVisibility());
            page.findViewById(R.id.recharge).performClick();
            // Pressing recharge makes the page finish itself.
            assertTrue(page.isFinishing());
            assertTrue(host.runUntil(() -> host.find(RechargeMainActivity.class) != null, 5000));

            // Waits for registration before switching to the top-up tab.
            assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag, 20000));
            root.switchToTopUp();
            ITelMobileDialerGUI topUp = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("topup");
            // keys[c - '0'] maps a digit character to its button; for example '5' - '0' = 5
            // selects R.id.button_5.
            int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
            for (char c : "5215512345678".toCharArray())
                topUp.findViewById(keys[c - '0']).performClick();
            View select = topUp.findViewById(R.id.select_product_top_up);
            // Product selection only goes ahead once its button has become enabled after the
            // number is typed.
            assertTrue(host.runUntil(select::isEnabled, 10000));
            select.performClick();
            assertTrue(host.runUntil(() -> topUp.getFragmentManager().findFragmentById(R.id.container) instanceof TigoTopUpSelectProductFragment, 10000));
            View products = topUp.getFragmentManager().findFragmentById(R.id.container).getView();
            TextView promoText = products.findViewById(R.id.promo_text);
            // The product fragment's promotion text comes with the product data, so the test polls
            // for it.
            assertTrue("top-up promotion", host.runUntil(() -> promoText.getText().toString().equals("Top up any mobile in 20 countries"), 10000));
            products.findViewById(R.id.promo_layout).performClick();
            assertTrue(host.runUntil(() -> host.find(PromoWebViewActivity.class) != null, 5000));
            PromoWebViewActivity promo = host.find(PromoWebViewActivity.class);
            WebView promoWeb = promo.findViewById(R.id.webView1);
            assertEquals("https://www.voiceapp.example/promo/TOPUP", shadowOf(promoWeb).getLastLoadedUrl());
            // Calls the client's onPageFinished directly with the loaded URL so its page-finished
            // handling runs before the recharge layout is checked.
            shadowOf(promoWeb).getWebViewClient().onPageFinished(promoWeb, shadowOf(promoWeb).getLastLoadedUrl());
            assertEquals("no recharge choice from top-up", View.GONE, promo.findViewById(R.id.recharge_button_layout).getVisibility());
            // Closing the web view finishes the promotion activity.
            promo.findViewById(R.id.close_web_view).performClick();
            assertTrue(promo.isFinishing());
        } finally {
            host.stopServices();
        }
    }
}
