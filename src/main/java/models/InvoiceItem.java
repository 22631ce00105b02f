/*
 * Gson-mapped invoice line whose ids, quantity and timestamps all arrive as strings. The priced
 * item itself is nested under "item" as a PriceItem.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvoiceItem {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("invoice_id")
    @Expose
    public String invoice_id;

    @SerializedName("item_id")
    @Expose
    public String item_id;

    /**
     * Quantity is a String, so it must be parsed before any arithmetic.
     */
    @SerializedName("quantity")
    @Expose
    public String quantity;

    @SerializedName("created_at")
    @Expose
    public String created_at;

    @SerializedName("updated_at")
    @Expose
    public String updated_at;

    @SerializedName("item")
    @Expose
    public PriceItem item;
}
