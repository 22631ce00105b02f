/*
 * Lists students as rows that hold only the name, inflated from student_invoice_item. There is one
 * row per entry of the array given at construction, and that array's order is the row order.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.Student;

public class InvoicesListViewAdapter extends BaseAdapter
{
    private final Context _context;
    private final Student[] _studentsArray;

    public InvoicesListViewAdapter(Context context, Student[] studentsArray)
    {
        _studentsArray = studentsArray;
        _context = context;
    }

    @Override
    public int getCount()
    {
        return _studentsArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _studentsArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the student's id, not the index, so an item-click callback's id argument
        // identifies the student.
        return _studentsArray[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.student_invoice_item, parent, false);

        Student student = _studentsArray[position];

        final TextView txtStudentName = (TextView) rootView.findViewById(R.id.txtStudentName);

        // Only the name is bound; any other views in the row layout keep their layout defaults.
        txtStudentName.setText(student.getName());

        return rootView;
    }
}
