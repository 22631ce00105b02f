/*
 * Lists payment methods from payment_method_item, one row per entry, each showing the method's
 * name and a choose button. A click reports the method's id, not the row position, to a
 * ChoosePaymentTypeListener held in a static field. The listener set through
 * setOnPaymentTypeListener therefore serves every instance, and each later call replaces it.
 */
package com.pelranor.ctapps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelranor.ctapps.pelranor.R;

import models.PaymentMethod;

public class PaymentMethodListViewAdapter extends BaseAdapter
{
    private final Context _context;
    /**
     * Null until set; while it is null, button clicks are ignored.
     */
    private static ChoosePaymentTypeListener mChoosePaymentTypeListener;
    private final PaymentMethod[] _paymentMethodArray;

    public static void setOnPaymentTypeListener(ChoosePaymentTypeListener listen)
    {
        mChoosePaymentTypeListener = listen;
    }

    public PaymentMethodListViewAdapter(Context context, PaymentMethod[] paymentMethodArray)
    {
        _paymentMethodArray = paymentMethodArray;
        _context = context;
    }

    @Override
    public int getCount()
    {
        return _paymentMethodArray.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _paymentMethodArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // getItemId and the click callback both use getId, so ids from item clicks and from the
        // button agree.
        return _paymentMethodArray[position].getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.payment_method_item, parent, false);

        // Final because the click handler below captures this row's method and reads its id when
        // clicked.
        final PaymentMethod paymentMethod = _paymentMethodArray[position];

        final TextView txtPayMethod = (TextView) rootView.findViewById(R.id.txtChoosePaymentMethod);

        txtPayMethod.setText(paymentMethod.getName());

        final Button btnChoosePayMethod = (Button) rootView.findViewById(R.id.btnChoosePaymentMethod);
        btnChoosePayMethod.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The static listener is read at click time, so a listener set after the rows are
                // built still receives their clicks.
                if (mChoosePaymentTypeListener != null)
                    mChoosePaymentTypeListener.onChoosePaymentType(paymentMethod.getId());
            }
        });

        return rootView;
    }

    public interface ChoosePaymentTypeListener
    {
        void onChoosePaymentType(int paymentMethodId);
    }
}
