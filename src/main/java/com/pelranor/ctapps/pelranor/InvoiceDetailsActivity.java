/*
 * Lists one student's invoices, lets the parent add or remove each one from a cart, and shows a
 * total. onCreate takes the parent id from shared preferences and the student id from the
 * launching intent. LoadStudentInvoices then fetches the invoices, builds the adapter, registers
 * an add-to-cart listener through a static setter on the adapter class, and queues one cart check
 * per invoice while summing amounts. The listener sends additions straight to addToCart and asks
 * for confirmation before calling removeFromCart. Each cart reply writes the server's answer into
 * invoicesArray at that position and refreshes the adapter, and onDestroy clears the listener.
 */
package com.pelranor.ctapps.pelranor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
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
import com.pelranor.ctapps.adapters.InvoiceDetailsListViewAdapter;

import java.util.HashMap;
import java.util.Map;

import models.Invoice;
import models.ResponseData;

import utility.ErrorHandler;

public class InvoiceDetailsActivity extends AppCompatActivity {

    private LinearLayout progessBarLayout;
    private ListView listViewInvoices;
    /**
     * Shared by every callback: each cart reply updates invoicesArray and then calls
     * notifyDataSetChanged on this adapter, so both must hold the same data.
     */
    private InvoiceDetailsListViewAdapter adapter;
    /**
     * Indexed by list position in every cart callback, and replaced as a whole by each load.
     */
    private Invoice[] invoicesArray;
    private String invoicesUrl;

    /**
     * Read from the default preferences under "userId", 0 if missing; sent as user_id and also
     * placed in the cart-check path.
     */
    private int parentId;
    private TextView txtInvoiceTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        parentId = PreferenceManager.getDefaultSharedPreferences(this).getInt("userId", 0);
        // The launching intent has to carry an extras bundle; a missing "studentId" inside it
        // falls back to 0.
        int studentId = getIntent().getExtras().getInt("studentId", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progessBarLayout = (LinearLayout) findViewById(R.id.layoutProgressBar);
        listViewInvoices = (ListView) findViewById(R.id.listViewInvoiceDetails);
        listViewInvoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        txtInvoiceTotal = (TextView) findViewById(R.id.txtInvoiceTotal);

        LoadStudentInvoices(studentId);
    }

    @Override
    protected void onDestroy() {
        // the class-wide listener would otherwise keep this closed screen
        InvoiceDetailsListViewAdapter.setOnAddToCartClickListener(null);
        super.onDestroy();
    }

    /**
     * Toggles only the progress container; nothing here hides or shows the list itself.
     */
    private void showProgress(boolean isProgress) {
        if (isProgress)
            progessBarLayout.setVisibility(View.VISIBLE);
        else
            progessBarLayout.setVisibility(View.GONE);
    }

    private void LoadStudentInvoices(int studentId) {
        showProgress(true);
        // For example, with apiUrl ending in "/" and studentId 7, the path ends in
        // admin/students/7/invoices.
        invoicesUrl = String.format("%sadmin/students/%d/invoices", getString(R.string.apiUrl), studentId);

        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET, invoicesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // create gson instance
                            Gson gson = new GsonBuilder().create();

                            // parse json string to json array
                            JsonParser jsonParser = new JsonParser();
                            // Expects an object whose "data" member is an array; any other shape
                            // throws into the catch, so no adapter is set and the total stays
                            // unset.
                            JsonArray studentsJsonArray = jsonParser.parse(response).getAsJsonObject().getAsJsonArray("data");

                            // convert json array to invoice array using gson instance
                            invoicesArray = gson.fromJson(studentsJsonArray, Invoice[].class);

                            adapter = new InvoiceDetailsListViewAdapter(getApplicationContext(), invoicesArray);

                            // Registered only after the adapter exists, because the callbacks use
                            // both adapter and invoicesArray; a later load replaces it with a
                            // listener bound to the new data.
                            InvoiceDetailsListViewAdapter.setOnAddToCartClickListener(new InvoiceDetailsListViewAdapter.AddToCartClickListener() {
                                @Override
                                public void onAddToCart(boolean isAdding, final int position) {

                                    if(isAdding){
                                        addToCart(position);
                                    } else {
                                        // create alert dialog builder
                                        AlertDialog.Builder alertDialogBuilder =
                                                new AlertDialog.Builder(InvoiceDetailsActivity.this);

                                        // set the message property
                                        alertDialogBuilder.setMessage("Are you sure you want to remove from cart?");

                                        // set the positive button text and onclick listener
                                        alertDialogBuilder.setPositiveButton("yes",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The row's flag is set from the server's reply
                                                        // inside removeFromCart, not here.
                                                        removeFromCart(position);
                                                    }
                                                });

                                        // set the negative button text and onclick listener
                                        alertDialogBuilder.setNegativeButton("No",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Choosing No sets the in-cart flag and redraws the
                                                        // list, so the row shows as in the cart once the
                                                        // dialog closes.
                                                        invoicesArray[position].setBelongsToCart(true);
                                                        adapter.notifyDataSetChanged();
                                                        // close the dialog
                                                        dialog.dismiss();
                                                    }
                                                });

                                        // create alert dialog based on builder settings
                                        AlertDialog alertDialog = alertDialogBuilder.create();

                                        // show the alert dialog
                                        alertDialog.show();
                                    }
                                }
                            });
                            // end add to cart listener

                            showProgress(false);
                            listViewInvoices.setAdapter(adapter);

                            // Sums TotalAmount over invoices whose status id is neither 2 nor 4.
                            // For example, amounts 50 (status 1), 30 (status 2) and 20 (status 3)
                            // give 70.0. A status id that is not a whole number throws, which ends
                            // the loop in the catch and leaves the total text unchanged, while the
                            // checks already queued still run.
                            double invoiceTotal = 0;

                            for(int i = 0; i < invoicesArray.length; i++) {
                                // check if the invoice is already in the cart
                                checkExistsInCart(invoicesArray[i].id, i);
                                // statuses 2 and 4 are left out of the total
                                if( Integer.parseInt(invoicesArray[i].status.id) != 2 &&
                                        Integer.parseInt(invoicesArray[i].status.id) != 4 )
                                invoiceTotal += invoicesArray[i].TotalAmount;
                            }

                            // String.valueOf on a double always prints a decimal part, so 70 shows
                            // as "$ 70.0".
                            txtInvoiceTotal.setText("$ " + String.valueOf(invoiceTotal));
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showProgress(false);
                    }
                });

        // add the request to the requestqueue
        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");
    }

    /**
     * POSTs user_id and invoice_id as form fields. On a reply, the row's in-cart flag becomes the
     * reply's status, and the message is toasted only on success. On an HTTP error the list is
     * only redrawn, and a 404 toasts the error text when ErrorHandler.trimMessage returns a
     * non-null string.
     */
    private void addToCart(final int position) {
        String addToCartUrl = String.format("%sparent/cart/add", getString(R.string.apiUrl));

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, addToCartUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            // A reply that fails to parse falls into the catch, leaving the row's
                            // flag as it was.
                            ResponseData responseData = gson.fromJson(response, ResponseData.class);
                            // the row shows what the server took: ticked only once added
                            invoicesArray[position].setBelongsToCart(responseData.isStatus());
                            adapter.notifyDataSetChanged();

                            if (responseData.isStatus()) {
                                Toast.makeText(InvoiceDetailsActivity.this,
                                               responseData.getMessage(),
                                               Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showProgress(false);
                        // a refused change leaves the row as the server has it
                        adapter.notifyDataSetChanged();

                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 404:
                                    String json = new String(response.data);
                                    json = ErrorHandler.trimMessage(json, "error");

                                    if (json != null) ErrorHandler.displayMessage(json, getApplicationContext());
                                    break;
                            }
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> addToCartParams = new HashMap<String, String>();

                addToCartParams.put("user_id", String.valueOf(parentId));
                // Read when Volley builds the body, so position must still point at the invoice
                // that was tapped.
                addToCartParams.put("invoice_id", String.valueOf(invoicesArray[position].id));

                return addToCartParams;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Follows the same flow and sends the same form fields as addToCart, but to the remove
     * endpoint; the reply's status is negated before it is stored as the in-cart flag.
     */
    private void removeFromCart(final int position) {
        String addToCartUrl = String.format("%sparent/cart/remove", getString(R.string.apiUrl));

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, addToCartUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            ResponseData responseData = gson.fromJson(response, ResponseData.class);
                            // the row shows what the server took: unticked only once removed
                            invoicesArray[position].setBelongsToCart(!responseData.isStatus());
                            adapter.notifyDataSetChanged();

                            if (responseData.isStatus()) {
                                Toast.makeText(InvoiceDetailsActivity.this,
                                               responseData.getMessage(),
                                               Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showProgress(false);
                        // a refused change leaves the row as the server has it
                        adapter.notifyDataSetChanged();

                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 404:
                                    String json = new String(response.data);
                                    json = ErrorHandler.trimMessage(json, "error");

                                    if (json != null) ErrorHandler.displayMessage(json, getApplicationContext());
                                    break;
                            }
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> addToCartParams = new HashMap<String, String>();

                addToCartParams.put("user_id", String.valueOf(parentId));
                addToCartParams.put("invoice_id", String.valueOf(invoicesArray[position].id));

                return addToCartParams;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * GETs the isBelongToCart path for this parent and invoice and stores the reply's status as
     * that row's in-cart flag. invoiceId builds the URL and position picks the array slot, since
     * the two differ. For example, parentId 3 and invoiceId 12 give
     * .../parents/3/invoices/12/isBelongToCart. An error reply leaves the flag untouched.
     */
    private void checkExistsInCart(int invoiceId, final int position) {
        String checkBelongsToCartUrl = String.format("%sparents/%d/invoices/%d/isBelongToCart",
                getString(R.string.apiUrl),
                parentId,
                invoiceId);

        StringRequest jsonRequest = new StringRequest(Request.Method.GET, checkBelongsToCartUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            ResponseData responseData = gson.fromJson(response, ResponseData.class);

                            invoicesArray[position].setBelongsToCart(responseData.isStatus());
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showProgress(false);

                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 404:
                                    // Decodes the error body with the platform default charset
                                    // before trimming it.
                                    String json = new String(response.data);
                                    json = ErrorHandler.trimMessage(json, "error");

                                    if (json != null) ErrorHandler.displayMessage(json, getApplicationContext());
                                    break;
                            }
                        }
                    }
                }
        );

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }
}
