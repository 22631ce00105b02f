/*
 * Robolectric tests of the parent home screen. One checks the two student rows, and that a tap
 * opens TrackMapsActivity, with the bus id and driver name as extras, only for the boarded
 * student, while a tap on the other student raises a toast. The other checks that the
 * delayed-invoice dialog appears, and that once its positive button is pressed a new instance of
 * the screen shows none. That second test relies on the static ParentHomeActivity.isDismissed
 * outliving each activity instance.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TrackFragmentTest extends AppTestBase {

    /**
     * Builds the row through the adapter and passes its position and item id, so the list's click
     * listener gets the same arguments it would get from a real tap.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void listsStudentsAndOpensTheMapOnlyForABoardedOne() throws Exception {
        openTrack(1, true);
        signIn(1, "alice@example.com", 1);
        Activity home = Robolectric.buildActivity(ParentHomeActivity.class).setup().get();
        settle();
        ListView list = home.findViewById(R.id.listViewStudents);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Tom Smith, North Route, on time]", textsOf(list.getAdapter().getView(0, null, list)).toString());
        assertEquals("[Lily Smith, South Route, not boarded]", textsOf(list.getAdapter().getView(1, null, list)).toString());

        tap(list, 0);
        Intent map = nextStartedActivity();
        assertEquals(TrackMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("busId", 0));
        assertEquals("Dan, Miller", map.getStringExtra("driverName"));

        tap(list, 1);
        assertEquals("No tracking available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void delayedInvoiceNoticeShowsOnce() throws Exception {
        // The flag is static and an earlier test may have left it true, so it is reset here; the
        // test expects the dialog to show only when it starts false.
        ParentHomeActivity.isDismissed = false;
        signIn(1, "alice@example.com", 1);
        FragmentActivity home = Robolectric.buildActivity(ParentHomeActivity.class).setup().get();
        settle();
        DialogFragment notice = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(textsOf(notice.getDialog().getWindow().getDecorView()).toString().contains("1 delayed invoice"));

        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flag may be set after the click returns, so the test waits for it before building
        // the second activity.
        waitFor(() -> ParentHomeActivity.isDismissed);

        FragmentActivity again = Robolectric.buildActivity(ParentHomeActivity.class).setup().get();
        settle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
