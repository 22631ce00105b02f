/*
 * Shows a fixed array of StudentTracking entries as rows from student_row_item. Each row combines
 * the student's name, the bus name, and a boarding status shown as text and an icon. getHasBoarded
 * picks both the label and the drawable, so the two always agree.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.StudentTracking;

public class StudentsListViewAdapter extends BaseAdapter
{
    private final Context _context;
    private final StudentTracking[] _studentArray;

    public StudentsListViewAdapter(Context context, StudentTracking[] studentsArray)
    {
        _studentArray = studentsArray;
        _context = context;
    }

    @Override
    public int getCount()
    {
        return _studentArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _studentArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the tracking entry's own id, not the student's or the bus's.
        return _studentArray[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.student_row_item, parent, false);

        StudentTracking studentTracking = _studentArray[position];

        final TextView txtStudentName = (TextView) rootView.findViewById(R.id.txtStudentName);

        // Each entry must carry a non-null student and bus, since their getters are dereferenced
        // directly here and below.
        txtStudentName.setText(studentTracking.getStudent().getName());

        final TextView txtBusName = (TextView) rootView.findViewById(R.id.txtBusName);

        txtBusName.setText(studentTracking.getBus().getBusName());

        final TextView txtBoardStatus = (TextView) rootView.findViewById(R.id.txtBusStatus);
        // true gives "on time" with on_time_icon below; false gives "not boarded" with
        // delayed_icon.
        txtBoardStatus.setText(studentTracking.getHasBoarded() ? "on time" : "not boarded");

        final ImageView imageViewBusStatus = (ImageView) rootView.findViewById(R.id.imageViewBusStatus);
        imageViewBusStatus.setImageResource(studentTracking.getHasBoarded() ? R.drawable.on_time_icon : R.drawable.delayed_icon);

        return rootView;
    }
}
