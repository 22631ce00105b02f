/*
 * Shows the signed-in parent's cart. Each time the view is created it fetches the cart items from
 * the API, binds them to a list and sums their invoice totals into a text view. Tapping pay on an
 * item stores that item and opens a payment-method dialog. The chosen method and that item's
 * invoice total are saved in fields, and the invoice's update endpoint then reads them as POST
 * parameters. A success response reloads the cart, reusing the adapter, while 403 and 500
 * responses show the server's "error" message.
 */
package com.pelranor.ctapps.pelranor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelranor.ctapps.adapters.CartListViewAdapter;

import java.util.HashMap;
import java.util.Map;

import models.CartItem;
import models.ResponseData;

import utility.ErrorHandler;

public class CartFragment extends Fragment {
    private LinearLayout progessBarLayout;
    private ListView listViewUserCart;
    private String cartUrl;
    /**
     * Read from default shared preferences under "userId" in onCreate; if the key is absent it is
     * 0, and the cart URL is built with 0.
     */
    private int parentId;
    private TextView txtCartTotal;
    /**
     * Both strings are written in the dialog callback just before updatePaymentStatus runs. The
     * request's getParams reads them later, so it sends the most recent choice.
     */
    private String mTotalInvoiceAmount;
    private String mPaymentMethodId;
    /**
     * Set by the pay click handler, then read by the dialog callback and by updatePaymentStatus
     * for the invoice id. It must be non-null before either of them runs.
     */
    private CartItem selectedCartItem;


    private CartListViewAdapter adapter;
    /**
     * Holds the latest parsed cart. The pay handler reads this field, not a captured copy, so
     * after a reload the list position indexes the newest array.
     */
    private CartItem[] cartItemArray;
    public static CartFragment newInstance() {
        CartFragment fragment = new CartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("userId", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);
        progessBarLayout = (LinearLayout)rootView.findViewById(R.id.layoutProgressBar);
        listViewUserCart = (ListView)rootView.findViewById(R.id.listViewUserCart);
        txtCartTotal = (TextView)rootView.findViewById(R.id.txtCartTotal);
        // Runs on every view creation, so returning to the fragment fetches the cart again.
        LoadCartItems(parentId);
        return rootView;
    }

    private void showProgress(boolean isProgress) {
        if (isProgress) {
            progessBarLayout.setVisibility(View.VISIBLE);
        }
        else {
            progessBarLayout.setVisibility(View.GONE);
        }
    }

    private void LoadCartItems(int parentId) {
        showProgress(true);
        // No separator is added before "parents", so the apiUrl resource must end with one. For
        // parentId 7 the path ends in "parents/7/cart".
        cartUrl = String.format("%sparents/%d/cart", getString(R.string.apiUrl), parentId);
        StringRequest studentsStringRequest =
                new StringRequest(Request.Method.GET, cartUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    JsonParser jsonParser = new JsonParser();
                                    // The response must be a JSON object holding a "data" array.
                                    // Any other shape throws, and the catch below only hides the
                                    // spinner.
                                    JsonArray studentsJsonArray = jsonParser.parse(response)
                                            .getAsJsonObject().getAsJsonArray("data");
                                    cartItemArray = gson.fromJson(studentsJsonArray, CartItem[].class);
                                    // On reloads, such as after a payment, the existing adapter
                                    // gets the new array, so the click listener is set up once.
                                    // The list is bound each time, since a recreated view holds a
                                    // new ListView.
                                    if (adapter != null) {
                                        adapter.updateReceiptsList(cartItemArray);
                                    }
                                    else {
                                        adapter = new CartListViewAdapter(getContext(), cartItemArray);
                                        adapter.setOnPayInvoiceClickListener(new CartListViewAdapter.PayInvoiceClickListener() {
                                            @Override
                                            public void onPayInvoiceClick(int position) {
                                                // Requires the selected item to have invoice data,
                                                // because the dialog callback reads its total
                                                // without a null check.
                                                selectedCartItem = cartItemArray[position];
                                                showDialog();
                                            }
                                        });
                                    }
                                    listViewUserCart.setAdapter(adapter);

                                    // The spinner is hidden only after the list is bound, so a
                                    // parse failure reaches the catch, which hides it instead.
                                    showProgress(false);
                                    // Items with null invoice data add nothing. For example,
                                    // totals of 12.5 and 7.5 plus one item without an invoice give
                                    // 20.0, shown as "$ 20.0".
                                    double cartTotal = 0.0;
                                    for (int i = 0; i < cartItemArray.length; i++) {
                                       if (cartItemArray[i].getInvoiceData() != null) {
                                           cartTotal += cartItemArray[i].getInvoiceData().getInvoice().TotalAmount;
                                       }
                                    }
                                    txtCartTotal.setText("$ " + String.valueOf(cartTotal));
                                }
                                catch (Exception ex) {
                                    showProgress(false);
                                    ex.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // The spinner is hidden first, so it clears on every failure, even
                                // when no message is shown.
                                showProgress(false);
                                volleyError.printStackTrace();
                                NetworkResponse response = volleyError.networkResponse;
                                // When no response arrived, such as on a timeout, networkResponse
                                // is null and the error is only logged.
                                if(response != null && response.data != null){
                                    // Only 403 and 500 show a message. Other status codes are
                                    // silent, and a null result from trimMessage also shows
                                    // nothing.
                                    switch(response.statusCode){
                                        case 403:
                                            // new String(byte[]) decodes with the platform default
                                            // charset.
                                            String json = new String(response.data);
                                            json = ErrorHandler.trimMessage(json, "error");
                                            if(json != null) {
                                                ErrorHandler.displayMessage(json, getContext());
                                            }
                                            break;
                                        case 500:
                                            String jsonMessageTmp = new String(response.data);
                                            jsonMessageTmp = ErrorHandler.trimMessage(jsonMessageTmp, "error");
                                            if(jsonMessageTmp != null) {
                                                ErrorHandler.displayMessage(jsonMessageTmp, getContext());
                                            }
                                            break;
                                    }
                                }

                            }
                        });
        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, so only one dialog
     * shows. The back stack entry lets Back pop it.
     */
    void showDialog() {
        // Create the fragment and show it as a dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PayMethodDialogFragment newFragment = PayMethodDialogFragment.newInstance();
        newFragment.setOnPaymentMethodChosenListener(new PayMethodDialogFragment.PaymentMethodChosenListener() {
            @Override
            public void onPaymentMethodChosen(int paymentMethodId) {
                // Both values become form strings. For example, method 3 and a total of 20.5 are
                // sent as "3" and "20.5".
                mPaymentMethodId = String.valueOf(paymentMethodId);
                mTotalInvoiceAmount = String.valueOf(selectedCartItem.getInvoiceData().getInvoice().TotalAmount);
                updatePaymentStatus();
            }
        });
        newFragment.show(ft, "dialog");
    }

    private void updatePaymentStatus() {
        // For invoice id 15 this ends in "invoices/15/update".
        String paymentStatusUrl = getString(R.string.apiUrl) + "invoices/" + selectedCartItem.getInvoiceId() + "/update";
        StringRequest jsonRequest =
                new StringRequest(Request.Method.POST, paymentStatusUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    Gson gson = gsonBuilder.create();
                                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                                    // A false status is silent: there is no toast and no reload.
                                    if(responseData.isStatus()) {
                                        Toast.makeText(getContext(), responseData.getMessage(), Toast.LENGTH_SHORT).show();
                                        // The reload refreshes the list and the total from the
                                        // server, and the existing adapter gets the new array.
                                        LoadCartItems(parentId);
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // No spinner is shown for this request, so the error path has none
                                // to hide.
                                volleyError.printStackTrace();
                                volleyError.printStackTrace();
                                NetworkResponse response = volleyError.networkResponse;
                                if(response != null && response.data != null){
                                    switch(response.statusCode){
                                        case 403:
                                            String json = new String(response.data);
                                            json = ErrorHandler.trimMessage(json, "error");
                                            if(json != null) {
                                                ErrorHandler.displayMessage(json, getContext());
                                            }
                                            break;
                                        case 500:
                                            String jsonMessageTmp = new String(response.data);
                                            jsonMessageTmp = ErrorHandler.trimMessage(jsonMessageTmp, "error");
                                            if(jsonMessageTmp != null) {
                                                ErrorHandler.displayMessage(jsonMessageTmp, getContext());
                                            }
                                            break;
                                    }
                                }
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> loginMapParams = new HashMap<>();

                        loginMapParams.put("total_amount", mTotalInvoiceAmount);
                        loginMapParams.put("payment_method_id", mPaymentMethodId);
                        return loginMapParams;
                    }
                };
        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }
}
