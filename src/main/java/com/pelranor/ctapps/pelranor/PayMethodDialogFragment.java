/*
 * Shows a title-less dialog whose list is loaded from the invoices/payment/methods endpoint each
 * time its view is created. The JSON array is mapped to PaymentMethod objects and handed to
 * PaymentMethodListViewAdapter. A listener registered on that adapter class forwards the chosen
 * payment type id to the listener given through setOnPaymentMethodChosenListener, then dismisses
 * the dialog. onDestroyView clears the class-wide listener. Error responses with status 403 or 500
 * are reduced by ErrorHandler and shown with the fragment's context.
 */
package com.pelranor.ctapps.pelranor;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelranor.ctapps.adapters.PaymentMethodListViewAdapter;

import models.PaymentMethod;

import utility.ErrorHandler;

/**
 * Dialog that lists the available payment methods.
 * Use the {@link PayMethodDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PayMethodDialogFragment extends DialogFragment {

    private ListView listViewPaymentMethod;
    private PaymentMethod[] paymentMethodArray;
    /**
     * Optional: when null, a choice only dismisses the dialog.
     */
    private PaymentMethodChosenListener mPaymentMethodChosenListener;

    /**
     * The listener is read when the user taps an entry, not when the list loads, so it can be set
     * any time before then.
     */
    public void setOnPaymentMethodChosenListener(PaymentMethodChosenListener eventListener){
        mPaymentMethodChosenListener = eventListener;
    }

    public PayMethodDialogFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PayMethodDialogFragment.
     */
    public static PayMethodDialogFragment newInstance() {
        PayMethodDialogFragment fragment = new PayMethodDialogFragment();
        // The arguments bundle stays empty; nothing in this class reads it.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_method_dialog, container, false);
        listViewPaymentMethod = (ListView) rootView.findViewById(R.id.listViewPaymentMethod);
        // requestFeature has to run before the dialog window receives its content, which is why it
        // is done here during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The request starts on every view creation, so a recreated view reloads the list from the
        // server.
        loadPaymentMethods();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // the class-wide listener would otherwise keep this dismissed dialog
        PaymentMethodListViewAdapter.setOnPaymentTypeListener(null);
        super.onDestroyView();
    }

    public void on(Uri uri) {

    }

    public interface PaymentMethodChosenListener{
        /**
         * Receives the id the adapter reports for the tapped row.
         */
        void onPaymentMethodChosen(int paymentTypeId);
    }

    private void loadPaymentMethods(){
        String paymentMethodUrl = String.format("%sinvoices/payment/methods", getString(R.string.apiUrl));
        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET, paymentMethodUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            Gson gson = new GsonBuilder().create();
                            JsonParser jsonParser = new JsonParser();
                            // The response must be a top-level JSON array. Anything else throws
                            // and is only logged, leaving the list empty.
                            JsonArray jsonArray = jsonParser.parse(response).getAsJsonArray();
                            paymentMethodArray = gson.fromJson(jsonArray, PaymentMethod[].class);
                            PaymentMethodListViewAdapter adapter = new PaymentMethodListViewAdapter(getContext(), paymentMethodArray);
                            // The listener is registered on the adapter class rather than on this
                            // adapter instance, which is why onDestroyView must clear it.
                            PaymentMethodListViewAdapter.setOnPaymentTypeListener(new PaymentMethodListViewAdapter.ChoosePaymentTypeListener() {
                                @Override
                                public void onChoosePaymentType(int paymentTypeId) {
                                    if (mPaymentMethodChosenListener != null){
                                        mPaymentMethodChosenListener.onPaymentMethodChosen(paymentTypeId);
                                    }
                                    // dismiss runs whether or not a chosen-listener was set.
                                    dismiss();
                                }
                            });
                            listViewPaymentMethod.setAdapter(adapter);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null && networkResponse.data != null){
                    String jsonError;
                    // Only 403 and 500 produce a message, both through the same ErrorHandler
                    // trimming. Other codes, and errors without a response body, are only logged.
                    switch(networkResponse.statusCode){
                        case 403:
                            jsonError = new String (networkResponse.data);
                            jsonError = ErrorHandler.trimMessage(jsonError, "error");
                            if (jsonError != null) ErrorHandler.displayMessage(jsonError, getContext());
                            break;
                        case 500:
                            jsonError = new String (networkResponse.data);
                            jsonError = ErrorHandler.trimMessage(jsonError, "error");
                            if (jsonError != null) ErrorHandler.displayMessage(jsonError, getContext());
                            break;

                    }
                }
            }
        });
        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");
    }

}
