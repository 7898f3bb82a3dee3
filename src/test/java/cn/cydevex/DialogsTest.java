/*
 * Opens sheets and dialogs over a bare Robolectric activity and finds their views by displayed
 * text in the decor view tree. It then clicks them and checks the value reported to the callback
 * and that the view or dialog is gone afterwards.
 */
package cn.cydevex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import cn.cydevex.res.R;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.XCTipsDlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sheets and dialogs show over the activity and report the choice made. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A depth-first search that checks the root before its children. It returns the first TextView
     * whose text equals the given string exactly, or null when none does.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editSheetShowsItsItemsAndReportsTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>(Arrays.asList(
                new XCEditSheet.SheetItem(7, "Save picture"), new XCEditSheet.SheetItem(9, "Share")));
        AtomicReference<Integer> chosen = new AtomicReference<>();
        XCEditSheet.show(activity, "Picture", items, chosen::set);
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "Picture"));

        ((View) findText(root, "Share").getParent().getParent()).performClick();
        // The callback receives the item's id, 9, not its label.
        assertEquals(Integer.valueOf(9), chosen.get());
        // After a choice, the sheet's view is no longer in the window.
        assertNull(root.findViewById(R.id.viewEditSheet));
    }

    @Test
    public void dialogsThatHadNoShowPathShowAndDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AtomicReference<String> action = new AtomicReference<>();
        XCActionSheet.show(activity, new ArrayList<>(Arrays.asList("Camera", "Album")), true, action::set);
        findText(root, "Album").performClick();
        assertEquals("Album", action.get());
        // False shows the sheet had already closed after the choice was reported.
        assertFalse(XCActionSheet.dismissIfShowing(activity));

        XCTipsDlg.show(activity, "Saved");
        assertNotNull(findText(root, "Saved"));
        // True because a tip was showing when dismiss was called.
        assertTrue(XCTipsDlg.dismiss(activity));

        AtomicReference<String> input = new AtomicReference<>();
        SDInputAlertDlg dlg = new SDInputAlertDlg(0, "Name", "", activity, (confirm, text) -> input.set(confirm + ":" + text));
        dlg.show();
        assertTrue(SDInputAlertDlg.findCurrent(activity).isShowing());
        ((TextView) dlg.findViewById(R.id.etInput)).setText(" Lily ");
        dlg.findViewById(R.id.bnConfirm).performClick();
        assertEquals("true:Lily", input.get());
        // Null after confirming means the dialog closed itself.
        assertNull(SDInputAlertDlg.findCurrent(activity));
    }
}
