/*
 * Shows a fixed array of invoices as rows from invoice_details_item with title, number, due date,
 * coloured status and total, plus a checkbox for adding the invoice to the cart. The checkbox
 * starts from the invoice's isBelongsToCart value. Each toggle is passed, with the row position,
 * to an AddToCartClickListener kept in a static field shared by all instances. The adapter itself
 * stores nothing when a box is toggled.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.Invoice;

public class InvoiceDetailsListViewAdapter extends BaseAdapter
{
    private final Context _context;
    /**
     * Set through setOnAddToCartClickListener; the latest call wins across all instances, and null
     * makes toggles do nothing.
     */
    private static AddToCartClickListener mAddToCartClickListener;
    private final Invoice[] _invoicesArray;

    public static void setOnAddToCartClickListener(AddToCartClickListener listen)
    {
        mAddToCartClickListener = listen;
    }

    public InvoiceDetailsListViewAdapter(Context context, Invoice[] invoicesArray)
    {
        _invoicesArray = invoicesArray;
        _context = context;
    }

    @Override
    public int getCount()
    {
        return _invoicesArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _invoicesArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the invoice's id field, not its position in the array.
        return _invoicesArray[position].id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.invoice_details_item, parent, false);

        final Invoice invoice = _invoicesArray[position];

        final TextView txtInvoiceTitle = (TextView) rootView.findViewById(R.id.txtInvoiceTitle);
        txtInvoiceTitle.setText(invoice.invoice_title);

        final TextView txtInvoiceNumber = (TextView) rootView.findViewById(R.id.txtInvoiceNumber);
        txtInvoiceNumber.setText("Invoice # " + invoice.invoice_no);

        final TextView txtInvoiceDate = (TextView) rootView.findViewById(R.id.txtInvoiceDate);
        txtInvoiceDate.setText("Due Date: " + invoice.due_date);

        final TextView txtInvoiceStatus = (TextView) rootView.findViewById(R.id.txtInvoiceStatus);
        txtInvoiceStatus.setText(invoice.status.name);
        // legendColor must be a string Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        txtInvoiceStatus.setBackgroundColor(Color.parseColor(invoice.status.legendColor));

        final TextView txtInvoiceAmount = (TextView) rootView.findViewById(R.id.txtInvoiceAmount);
        txtInvoiceAmount.setText("$ " + String.valueOf(invoice.TotalAmount));

        // the add-to-cart checkbox is hidden for status 2 and 4; toggling it
        // reports the checked state and position to the listener.
        final CheckBox checkAddToCart = (CheckBox) rootView.findViewById(R.id.checkboxAddToCart);
        // status.id is a string parsed on each call, so a non-numeric id throws
        // NumberFormatException. INVISIBLE keeps the box's space, so the rest of the row keeps the
        // same layout; for example id "4" hides the box and "3" shows it.
        checkAddToCart.setVisibility(Integer.parseInt(invoice.status.id) == 2 || Integer.parseInt(invoice.status.id) == 4 ? View.INVISIBLE : View.VISIBLE);
        // The checked state is set before the listener is attached, so restoring it does not
        // report a toggle to the listener.
        checkAddToCart.setChecked(invoice.isBelongsToCart());

        checkAddToCart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (mAddToCartClickListener != null)
                {
                    mAddToCartClickListener.onAddToCart(isChecked, position);
                }
            }
        });

        return rootView;

    }

    public interface AddToCartClickListener
    {
        void onAddToCart(boolean isChecked, int position);
    }
}
