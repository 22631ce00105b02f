/*
 * Tests the parent's cart tab against the backend. A helper puts invoices 2 and 3 in the cart of
 * user 1 and opens the parent home on the cart tab. One test pays the first row through the
 * payment-method dialog, then checks the list, the total and the backend's records. The other
 * detaches and reattaches the cart fragment and checks that its list is filled again.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import models.Invoice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CartFragmentTest extends AppTestBase {

    /**
     * Builds a fresh row view from the adapter instead of using the list's attached child, so the
     * click only works if the adapter sets the button's listener inside getView.
     */
    private static void clickInRow(ListView list, int position, int buttonId) {
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** Alice's home on the cart tab, with invoices 2 and 3 in her cart. */
    private FragmentActivity cartOfAlice() throws Exception {
        call("POST", "parent/cart/add", "user_id=1&invoice_id=2");
        call("POST", "parent/cart/add", "user_id=1&invoice_id=3");
        // The static flag is set before the home activity is built so that it is already in place
        // when the activity starts.
        ParentHomeActivity.isDismissed = true;
        signIn(1, "alice@example.com", 1);
        FragmentActivity home = Robolectric.buildActivity(ParentHomeActivity.class).setup().get();
        // The home screen has to finish loading before the cart tab is opened; the tab switch then
        // gets its own settle before the list is read.
        settle();
        home.findViewById(R.id.btnTabCart).performClick();
        settle();
        return home;
    }

    @Test
    public void paysAnInvoiceAndReloadsTheCartWithoutIt() throws Exception {
        FragmentActivity home = cartOfAlice();
        ListView cart = home.findViewById(R.id.listViewUserCart);
        TextView total = home.findViewById(R.id.txtCartTotal);
        assertEquals(2, cart.getAdapter().getCount());
        assertEquals("[Bus fee December, Due Date: 2026-12-31, Unpaid, $ 120, Pay]",
                textsOf(cart.getAdapter().getView(0, null, cart)).toString());
        // The total is the sum of the two cart rows, 120 + 45 = 165.0; once the 120 invoice is
        // paid it falls to 45.0.
        assertEquals("$ 165.0", total.getText().toString());

        clickInRow(cart, 0, R.id.btnInvoicePaid);
        settle();
        // The payment-method picker is a DialogFragment shown under the tag "dialog", and its list
        // lives in the dialog's window rather than the activity's.
        DialogFragment methods = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView methodList = methods.getDialog().findViewById(R.id.listViewPaymentMethod);
        assertEquals("Credit card", ((TextView) methodList.getAdapter().getView(0, null, methodList)
                .findViewById(R.id.txtChoosePaymentMethod)).getText().toString());
        clickInRow(methodList, 0, R.id.btnChoosePaymentMethod);
        settle();

        assertEquals(1, cart.getAdapter().getCount());
        assertEquals("$ 45.0", total.getText().toString());
        // Reads the student's invoices straight from the backend, so the test checks what was
        // stored and not only what the screen shows.
        JsonArray invoices = new JsonParser().parse(call("GET", "admin/students/1/invoices", null)).getAsJsonObject().getAsJsonArray("data");
        assertEquals("Paid", new Gson().fromJson(invoices, Invoice[].class)[1].status.name);
        // Paying also takes invoice 2 out of the cart on the backend, not just out of the list.
        assertTrue(call("GET", "parents/1/invoices/2/isBelongToCart", null).contains("\"status\":false"));
    }

    @Test
    public void aRecreatedCartViewListsTheCartAgain() throws Exception {
        FragmentActivity home = cartOfAlice();
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment cartFragment = fragments.findFragmentById(R.id.fragmentContainer);
        // Detaching and then attaching the same fragment destroys and rebuilds its view without
        // creating a new fragment. commitNow applies each step at once, so the attach really
        // follows a completed detach.
        fragments.beginTransaction().detach(cartFragment).commitNow();
        fragments.beginTransaction().attach(cartFragment).commitNow();
        settle();

        assertEquals(2, ((ListView) home.findViewById(R.id.listViewUserCart)).getAdapter().getCount());
    }
}
