/*
 * Robolectric tests of the money screens, run against a backend that each test starts through
 * helpers inherited from AppTestBase. The first test earns a balance on ord-beta through direct
 * api calls. It then follows the payout row of MainActivity into PayoutHistoryActivity, which
 * finishes itself while empty and starts PaymentsActivity. There it checks the payment form's
 * refusals before a real payout, and then the history list, refresh and create button. The second
 * test checks the order of the local minimum check and a backend refusal, and the third follows
 * the referral row and the share chooser. openRow, started and tapPay consume the shadow's queue
 * of started activities or reset toasts, so each must run right after the action whose intent or
 * toast it reads.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldadex.oppa.money.api.Pay;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.eldadex.oppa.money.ui.activity.PaymentsActivity;
import com.eldadex.oppa.money.ui.activity.PayoutHistoryActivity;
import com.eldadex.oppa.money.ui.activity.ReferalsActivity;
import com.example.bottomnavigation.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayoutTest extends AppTestBase {
    /**
     * Extra key that carries the balance from MainActivity to PayoutHistoryActivity and
     * PaymentsActivity; it is read from the Kotlin companion so the test and the screens share one
     * key.
     */
    private static final String MONEY = PaymentsActivity.Companion.getMONEY_COUNT();

    @Test
    public void aWorkerAsksForAPayoutOfMoneyEarnedAndSeesItInTheHistory() {
        // The minimum of 5 set here is what the payment screen later shows in minMoneyTV as "5₽".
        startBackend(d -> d.addProperty("min_transfer", "5"));
        signIn("g-pay", "");
        takeAndOpen("g-pay", "ord-beta");
        // Three steps of ord-beta are done straight through the api, not through the screens; the
        // main screen is then expected to report 14.
        api.perfomReview("ord-beta", "g-pay", "device-1", "", 5).blockingFirst();
        api.perfomGoodReviewTop("ord-beta", "g-pay", "device-1", "", 5).blockingFirst();
        api.perfomThirdDay("ord-beta", "g-pay", "device-1", "", 5).blockingFirst();

        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        // The count reaches the main screen after launch, so the test waits for it before opening
        // the row.
        waitFor(() -> main.get().getCountMoney() == 14);
        Intent historyIntent = openRow(main.get(), R.id.payoutLL);
        assertEquals(PayoutHistoryActivity.class.getName(), historyIntent.getComponent().getClassName());
        // The row hands the current balance, 14, to the history screen under MONEY.
        assertEquals(14, historyIntent.getIntExtra(MONEY, 0));

        // no payout yet: the history hands over to the payment screen at once
        PayoutHistoryActivity empty = launch(PayoutHistoryActivity.class, historyIntent).get();
        waitFor(empty::isFinishing);
        // started() consumes the intent the empty history sent and checks it targets
        // PaymentsActivity; reusing that intent keeps its MONEY extra for the payment screen.
        PaymentsActivity pay = launch(PaymentsActivity.class, started(empty, PaymentsActivity.class)).get();
        assertEquals("14₽", text(pay, R.id.balanceTV));
        assertEquals(app.getString(R.string.min_price) + "5₽", text(pay, R.id.minMoneyTV));
        assertEquals(app.getString(R.string.yandex_money) + "5%)",
                ((Spinner) pay.findViewById(R.id.payTypeSPNR)).getSelectedItem());

        // An empty wallet is refused first, even though 6 would be a valid amount.
        assertEquals(app.getString(R.string.enter_all_poles), tapPay(pay, "", "6"));
        // 15 is more than the 14 on the balance.
        assertEquals(app.getString(R.string.not_enought_money), tapPay(pay, "41001", "15"));
        // An amount past the int range still gets the same toast, so the screen survives the
        // parse.
        assertEquals(app.getString(R.string.not_enought_money), tapPay(pay, "41001", "99999999999"));
        // A valid request: wallet set and 6 lies between the minimum 5 and the balance 14; its
        // toast only comes once the backend answers.
        tapPay(pay, "41001", "6");
        // The button is disabled at once, before the answer, so a second tap can't send a second
        // request.
        assertFalse(pay.findViewById(R.id.payBTN).isEnabled());
        waitFor(pay::isFinishing);
        assertEquals(app.getString(R.string.successfull_payment), ShadowToast.getTextOfLatestToast());
        // 14 minus the 6 paid out leaves 8 on the backend.
        assertEquals(8.0, balance("g-pay"), 0);

        // back on the main screen the balance is fresh; the history lists the payout, a refresh a newer one
        main.pause().resume();
        waitFor(() -> main.get().getCountMoney() == 8);
        PayoutHistoryActivity history = launch(PayoutHistoryActivity.class, openRow(main.get(), R.id.payoutLL)).get();
        RecyclerView rows = history.findViewById(R.id.payHistoryRV);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getItemCount());
        // A second payout of 7 is made directly through the api, so the open history knows of it
        // only after onRefresh.
        api.getPayments("captcha", "g-pay", "41001", "7", "45", "device-1", "0", "", 5).blockingFirst();
        history.onRefresh();
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // The api list runs the other way from the screen: row 0 shows the newer payout of 7,
        // which is payouts[1], so row i pairs with payouts[1 - i].
        Pay[] payouts = api.getPayHistory("g-pay", "device-1", "", 5).blockingFirst().getData();
        String[] amounts = {"7 руб.", "6 руб."};
        for (int i = 0; i < 2; i++) {
            View row = rowView(rows, i);
            assertEquals(amounts[i], ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
            // getTime holds epoch milliseconds as a string; the row shows only the day, as
            // dd.MM.yyyy.
            assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(Long.parseLong(payouts[1 - i].getTime()))),
                    ((TextView) row.findViewById(R.id.timeTV)).getText().toString());
            assertEquals("В обработке", ((TextView) row.findViewById(R.id.statusTV)).getText().toString());
            // The separator shows under every row but the last: visible on row 0, gone on row 1.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.separatorLL).getVisibility());
        }
        // A history with payouts stays open, unlike the empty one earlier.
        assertFalse(history.isFinishing());
        // a refresh that fails stops its spinner too
        stopBackend();
        history.onRefresh();
        waitFor(() -> !((SwipeRefreshLayout) history.findViewById(R.id.refresh)).isRefreshing());

        // The create button forwards the balance the history was given, now 8.
        history.findViewById(R.id.createPayoutBTN).performClick();
        assertEquals(8, started(history, PaymentsActivity.class).getIntExtra(MONEY, 0));
    }

    @Test
    public void aBalanceUnderTheMinimumOrARefusalFromTheBackendIsToasted() {
        startBackend(null);
        signIn("g-low", "");
        takeAndOpen("g-low", "ord-alpha");
        // Only the local minimum is raised to 20; the backend started with no overrides.
        AppPreferences.INSTANCE.setMinTransfer(app, "20");

        // the minimum comes before the amount check
        PaymentsActivity low = launch(PaymentsActivity.class, payIntent(3)).get();
        assertEquals(app.getString(R.string.minimal_price_count) + "20 руб.", tapPay(low, "41001", "50"));
        // Nothing was sent, so the button stays enabled.
        assertTrue(low.findViewById(R.id.payBTN).isEnabled());

        // the screen was given more than the backend holds: the backend's reason is shown
        PaymentsActivity stale = launch(PaymentsActivity.class, payIntent(25)).get();
        tapPay(stale, "41001", "20");
        waitFor(stale::isFinishing);
        // The refusal text comes from the backend and is toasted as received.
        assertEquals("Недостаточно средств на балансе", ShadowToast.getTextOfLatestToast());
        // The refused payout leaves the backend balance at 3.
        assertEquals(3.0, balance("g-low"), 0);
    }

    @Test
    public void referralsShareThePromoAndListTheFriendsWhoUsedIt() {
        startBackend(null);
        // signIn returns the user's id, which g-friend then signs in with as its promo.
        String myId = signIn("g-ref", "");
        signIn("g-friend", myId);
        // the friend has no friends of its own: the section stays hidden
        ReferalsActivity lonely = launch(ReferalsActivity.class, null).get();

        // Signing in again as g-ref makes it the current user for the main screen.
        signIn("g-ref", "");
        MainActivity main = launch(MainActivity.class, null).get();
        // The main screen stores the referral id once it loads, so the test waits for it before
        // opening the row.
        waitFor(() -> myId.equals(AppPreferences.INSTANCE.getMyReferalId(app)));
        Intent intent = openRow(main, R.id.referalsLL);
        assertEquals(ReferalsActivity.class.getName(), intent.getComponent().getClassName());
        ReferalsActivity referals = launch(ReferalsActivity.class, intent).get();
        RecyclerView friends = referals.findViewById(R.id.referalsRV);
        waitFor(() -> friends.getAdapter() != null);
        assertEquals(View.VISIBLE, friends.getVisibility());
        assertEquals(View.VISIBLE, referals.findViewById(R.id.friendsTV).getVisibility());
        assertEquals(1, friends.getAdapter().getItemCount());
        // The only friend is listed by nickname, "Nick g-friend".
        assertEquals("Nick g-friend", ((TextView) rowView(friends, 0).findViewById(R.id.titleTV)).getText().toString());
        for (int id : new int[] {R.id.friendsTV, R.id.referalsRV, R.id.separatorLL}) {
            assertEquals(View.GONE, lonely.findViewById(id).getVisibility());
        }

        referals.findViewById(R.id.shareBTN).performClick();
        // The share button starts a chooser that wraps the ACTION_SEND intent holding the promo
        // text.
        Intent chooser = shadowOf(referals).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text begins with register_with_promo, a space, the user's id and another space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                app.getString(R.string.register_with_promo) + " " + myId + " "));
    }

    /** Taps the tab titled "finished tasks", then one of its rows; gives the intent the row sends. */
    private static Intent openRow(MainActivity main, int rowId) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem tab = nav.getMenu().getItem(i);
            // The tab is found by its title, not by id; contentEquals compares the string with the
            // CharSequence title.
            if (main.getString(R.string.finished_tasks).contentEquals(tab.getTitle())) nav.setSelectedItemId(tab.getItemId());
        }
        // The empty body consumes every intent queued so far, so the one returned below is the
        // row's own.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent started(Activity from, Class<?> type) {
        // Consumes the next started activity; a missing one fails on the null intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent payIntent(int money) {
        return new Intent(app, PaymentsActivity.class).putExtra(MONEY, money);
    }

    /** Fills the wallet and amount fields, taps pay and gives the toast shown at once, if any. */
    private static String tapPay(PaymentsActivity pay, String wallet, String amount) {
        ((EditText) pay.findViewById(R.id.walletIdET)).setText(wallet);
        ((EditText) pay.findViewById(R.id.countMoneyET)).setText(amount);
        // Cleared first so that a toast from an earlier tap is not returned for this one.
        ShadowToast.reset();
        pay.findViewById(R.id.payBTN).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
