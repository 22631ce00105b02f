/*
 * Shows cart entries as rows from cart_item, each filled from the entry's invoice data: title, due
 * date, status name on its legend colour, and total. The Pay button in each row forwards the row
 * position to a PayInvoiceClickListener held in a static field. One listener set through
 * setOnPayInvoiceClickListener therefore serves every instance, and each later call replaces it.
 * updateReceiptsList swaps the backing array and asks the list to rebuild its rows.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.CartItem;
import models.InvoiceData;

public class CartListViewAdapter extends BaseAdapter
{
    private final Context _context;
    /**
     * Static, so it is shared by all instances; while it is null, Pay clicks do nothing.
     */
    private static PayInvoiceClickListener mPayInvoiceClickListener;
    private CartItem[] _cartItemArray;

    public static void setOnPayInvoiceClickListener(PayInvoiceClickListener listen)
    {
        mPayInvoiceClickListener = listen;
    }

    public CartListViewAdapter(Context context, CartItem[] invoicesArray)
    {
        _cartItemArray = invoicesArray;
        _context = context;
    }

    public void updateReceiptsList(CartItem[] newlist)
    {
        this._cartItemArray = newlist;
        // Tells the attached list view that the data changed, so it calls getCount and getView
        // again against the new array.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return _cartItemArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _cartItemArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        return _cartItemArray[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.cart_item, parent, false);

        CartItem cartItem = _cartItemArray[position];

        final TextView txtInvoiceTitle = (TextView) rootView.findViewById(R.id.txtInvoiceTitle);

        InvoiceData invoiceData = cartItem.getInvoiceData();

        final TextView txtInvoiceDate = (TextView) rootView.findViewById(R.id.txtInvoiceDate);

        final TextView txtInvoiceStatus = (TextView) rootView.findViewById(R.id.txtInvoiceStatus);

        final TextView txtInvoiceAmount = (TextView) rootView.findViewById(R.id.txtInvoiceAmount);

        // When an entry has no invoice data, the four text views keep whatever the cart_item
        // layout defines, while the Pay button below is still wired.
        if (invoiceData != null)
        {
            txtInvoiceTitle.setText(invoiceData.getInvoice().invoice_title);
            txtInvoiceDate.setText("Due Date: " + invoiceData.getInvoice().due_date);
            txtInvoiceStatus.setText(invoiceData.getInvoice().status.name);
            // Color.parseColor throws IllegalArgumentException if legendColor is not a form it
            // accepts, such as "#RRGGBB".
            txtInvoiceStatus.setBackgroundColor(Color.parseColor(invoiceData.getInvoice().status.legendColor));

            txtInvoiceAmount.setText("$ " + String.valueOf(invoiceData.getInvoice().TotalAmount));
        }

    // set the click listener for the button pay invoice.
        Button btnPayInvoice = (Button) rootView.findViewById(R.id.btnInvoicePaid);

        btnPayInvoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPayInvoiceClickListener != null)
                {
                    // The position sent is the row index in the current array, so after
                    // updateReceiptsList the receiver must look it up in the new array.
                    mPayInvoiceClickListener.onPayInvoiceClick(position);
                }
            }
        });
        return rootView;
    }

    public interface PayInvoiceClickListener
    {
        void onPayInvoiceClick(int position);
    }
}
