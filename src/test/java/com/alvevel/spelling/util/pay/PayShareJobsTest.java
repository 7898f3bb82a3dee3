/*
 * Runs a QR deposit payment against AppServer and then queries the status of the resulting order.
 * requestDepositPay creates the order and shows a QrPayDlg somewhere in the activity's view tree,
 * and the test waits until find locates that dialog. The order info captured in the pay callback
 * supplies the id for queryDepositOrder. In the query callback, onQueryResult adds its prompt and
 * onDepositStatus adds the marker "paid", so a single expected entry shows that only the unpaid
 * prompt came back.
 */
package com.alvevel.spelling.util.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PayShareJobsTest {

    /** The QR pay method shows the order's QR in QrPayDlg; the order check answers unpaid (no one pays). */
    @Test
    public void qrDepositShowsQrAndStaysUnpaid() throws Exception {
        Loopback.server();
        // Lets the start-up HTTP calls finish first, so none of them is still changing hosts while
        // the order is made.
        Loopback.settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array cell lets the pay callback lambda hand back the order info.
        PayOrderInfo[] order = new PayOrderInfo[1];
        PayManager.requestDepositPay(activity, 8, "{\"productid\":7}", 3, 100, 4, new Handler(Looper.getMainLooper()),
                (info, success, message) -> order[0] = info);
        // The test waits for the dialog, not the callback, so the assertion below relies on the
        // callback having run by the time the dialog is in the tree.
        Loopback.await(() -> find(activity.getWindow().getDecorView()) != null);
        assertNotNull(order[0]);

        List<String> answers = new ArrayList<>();
        PayManager.queryDepositOrder(activity, 2, order[0].getOrderId(), 8, new PayManager.PayQueryCallback() {
            @Override
            public void onQueryResult(String prompt, boolean isInProgress) {
                answers.add(prompt);
            }

            @Override
            public void onDepositStatus(boolean isSuccess, String orderMsg, boolean showRequiredLoading) {
                answers.add("paid");
            }
        });
        Loopback.await(() -> !answers.isEmpty());
        assertEquals(List.of("unpaid"), answers);
    }

    /**
     * Walks the view tree depth-first and returns the first QrPayDlg found, or null.
     */
    private static QrPayDlg find(View view) {
        if (view instanceof QrPayDlg) return (QrPayDlg) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                QrPayDlg found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
