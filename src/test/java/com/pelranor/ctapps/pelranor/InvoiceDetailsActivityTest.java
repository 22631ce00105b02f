/*
 * Tests a student's invoice list, reached from the parent home's invoices tab. The helper opens
 * the tab, taps the only student and builds the screen from the recorded intent. One test toggles
 * a row's cart checkbox and checks the backend after each change. The other checks which rows can
 * go into the cart and what the total counts.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InvoiceDetailsActivityTest extends AppTestBase {

    private Activity invoicesOfTom() throws Exception {
        signIn(1, "alice@example.com", 1);
        Activity home = Robolectric.buildActivity(ParentHomeActivity.class).setup().get();
        settle();
        home.findViewById(R.id.btnTabInvoices).performClick();
        settle();
        // The invoices tab lists students in a list with the platform id android.R.id.list.
        ListView students = home.findViewById(android.R.id.list);
        assertEquals("[Tom Smith]", textsOf(students.getAdapter().getView(0, null, students)).toString());
        // A null view is enough for the click; the started intent then carries student id 1.
        students.performItemClick(null, 0, students.getAdapter().getItemId(0));
        Intent intent = nextStartedActivity();
        assertEquals(1, intent.getIntExtra("studentId", 0));

        // Robolectric only records the started intent, so open builds the invoice screen from it.
        Activity invoices = open(intent);
        settle();
        return invoices;
    }

    /** The cart box of a row as the list shows it. */
    private static CheckBox cartBox(Activity invoices, int position) {
        ListView list = invoices.findViewById(R.id.listViewInvoiceDetails);
        // Uses the list's attached child so the click reaches the checkbox actually on screen.
        return list.getChildAt(position).findViewById(R.id.checkboxAddToCart);
    }

    private static int cartBoxVisibility(Activity invoices, int position) {
        ListView list = invoices.findViewById(R.id.listViewInvoiceDetails);
        // Builds a fresh row from the adapter, so the visibility can be read for rows that need
        // not be attached.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.checkboxAddToCart).getVisibility();
    }

    @Test
    public void addsAnInvoiceToTheCartAndRemovesItAfterTheConfirm() throws Exception {
        Activity invoices = invoicesOfTom();

        // Row 1 is invoice 2; ticking its box adds it to the cart on the backend.
        cartBox(invoices, 1).performClick();
        settle();
        assertEquals(true, call("GET", "parents/1/invoices/2/isBelongToCart", null).contains("\"status\":true"));

        // Clicking the already ticked box opens a confirmation dialog instead of removing the
        // invoice at once.
        cartBox(invoices, 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive answer removes the invoice from the cart.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(true, call("GET", "parents/1/invoices/2/isBelongToCart", null).contains("\"status\":false"));
    }

    @Test
    public void paidAndCancelledInvoicesAreLeftOutOfTheTotalAndTheCart() throws Exception {
        Activity invoices = invoicesOfTom();

        // 120 paid (status 2), 120 unpaid, 45 past due, 30 cancelled (status 4)
        assertEquals("$ 165.0", ((TextView) invoices.findViewById(R.id.txtInvoiceTotal)).getText().toString());
        // 165.0 is 120 + 45, the two open invoices. Rows 0 and 3, paid and cancelled, hide their
        // cart box as INVISIBLE, so the box keeps its space in the row.
        assertEquals(View.INVISIBLE, cartBoxVisibility(invoices, 0));
        assertEquals(View.VISIBLE, cartBoxVisibility(invoices, 1));
        assertEquals(View.VISIBLE, cartBoxVisibility(invoices, 2));
        assertEquals(View.INVISIBLE, cartBoxVisibility(invoices, 3));
    }
}
