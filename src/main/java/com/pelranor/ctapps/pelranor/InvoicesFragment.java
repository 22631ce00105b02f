/*
 * On view creation it reads the signed-in parent's id from default preferences, GETs that parent's
 * students and hands them to InvoicesListViewAdapter. The same array maps a tapped row back to a
 * student id for InvoiceDetailsActivity.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelranor.ctapps.adapters.InvoicesListViewAdapter;

import models.Student;
import models.StudentData;

/**
 * Lists the parent's students; tapping one opens that student's invoices.
 */
public class InvoicesFragment extends ListFragment {
    /**
     * Null until the students reply arrives. Row positions index into it in adapter order.
     */
    private Student[] studentsArray;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 0 when no session is stored, and that 0 then goes into the URL as the parent id.
        int parentId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("userId", 0);
        loadStudents(parentId);
    }

    private void loadStudents(int parentId) {
        // apiUrl is prefixed with no separator: for parent 7 the appended path is
        // "parents/7/students".
        String studentsUrl = String.format("%sparents/%d/students", getString(R.string.apiUrl), parentId);
        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET, studentsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new GsonBuilder().create();
                        studentsArray = gson.fromJson(response, StudentData.class).getStudents().toArray(new Student[0]);
                        // Setting the adapter also makes the ListFragment swap its progress
                        // indicator for the list.
                        setListAdapter(new InvoicesListViewAdapter(getContext(), studentsArray));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Without this the progress indicator would keep spinning after a failed
                        // request; with it the empty list shows.
                        setListShown(true);
                    }
                });

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent invoicesIntent = new Intent(getActivity(), InvoiceDetailsActivity.class);
        invoicesIntent.putExtra("studentId", studentsArray[position].getId());
        startActivity(invoicesIntent);
    }
}
