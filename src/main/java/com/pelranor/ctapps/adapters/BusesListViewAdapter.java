/*
 * Supplies a list view with one row per Bus from the array given at construction. Each row is
 * inflated from select_bus_item and shows the bus's name and number, and the array order is the
 * row order.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.Bus;

public class BusesListViewAdapter extends BaseAdapter
{
    private final Bus[] busesArray;
    private final Context context;

    public BusesListViewAdapter(Context _context, Bus[] _busesArray)
    {
        context = _context;
        busesArray = _busesArray;
    }

    @Override
    public int getCount()
    {
        return busesArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return busesArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids come from the bus's own id, so an item-click handler's id argument carries
        // getBusId rather than the array index.
        return busesArray[position].getBusId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with false gives the row layout params from the parent while leaving the
        // list view to attach the row itself.
        View rootView = inflater.inflate(R.layout.select_bus_item, parent, false);

        Bus bus = busesArray[position];

        final TextView txtBusName = (TextView) rootView.findViewById(R.id.txtChooseBusName);

        txtBusName.setText(bus.getBusName());

        final TextView txtBusNumber = (TextView) rootView.findViewById(R.id.txtChooseBusNum);

        txtBusNumber.setText(bus.getBusNumber());

        return rootView;
    }
}
