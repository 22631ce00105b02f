/*
 * Shows students as attendance rows from attendance_row_item with name, roll number and a boarded
 * checkbox. The checkbox state is read from and written to the static StudentTrackingArray of
 * StudentsAttendanceActivity by row position. That list must therefore hold an entry for each
 * position, in the same order as the student array. Toggling a box sets hasBoarded on that entry,
 * while the student array is only displayed.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;
import com.pelranor.ctapps.pelranor.StudentsAttendanceActivity;

import models.Student;

public class StudentsAttendanceListViewAdapter extends BaseAdapter
{
    private final Context _context;
    private final Student[] _studentArray;
    /**
     * Sized to the student array at construction, with one false flag per student.
     */
    private final boolean[] mCheckedState;

    public StudentsAttendanceListViewAdapter(Context context, Student[] studentsArray)
    {
        _studentArray = studentsArray;
        this.mCheckedState = new boolean[studentsArray.length];
        this._context = context;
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
        return _studentArray[position].getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.attendance_row_item, parent, false);

        final Student student = _studentArray[position];

        final CheckBox checkBoxHasBoarded = (CheckBox) rootView.findViewById(R.id.checkboxStudentAttendance);

        // The listener is attached before setChecked, so restoring the saved state fires it
        // whenever that state differs from the layout's initial one, writing the same value back
        // to the tracking entry.
        checkBoxHasBoarded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                StudentsAttendanceActivity.StudentTrackingArray.get(position).setHasBoarded(isChecked);
            }
        });

        // Guarded on null: without tracking data the box keeps its layout state.
        if (StudentsAttendanceActivity.StudentTrackingArray != null)
            checkBoxHasBoarded.setChecked(StudentsAttendanceActivity.StudentTrackingArray.get(position).getHasBoarded());

        final TextView txtStudentName = (TextView) rootView.findViewById(R.id.txtAttendaceStudentName);

        txtStudentName.setText(student.getName());

        final TextView txtStudentRollnum = (TextView) rootView.findViewById(R.id.txtAttendanceStudentRollnum);

        // Roll number is set as text from the student; the name and roll number come from the
        // student array, not from the tracking list.
        txtStudentRollnum.setText(student.getRollNumber());

        return rootView;
    }
}
