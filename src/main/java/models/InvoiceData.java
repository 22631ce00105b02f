/*
 * Unwraps an Invoice nested under the JSON key "data".
 */
package models;

import com.google.gson.annotations.SerializedName;

public class InvoiceData {

    @SerializedName("data")
    private Invoice invoice;

    public Invoice getInvoice() {return invoice;}
}
