/*
 * Gson-mapped cart entry that links a user to an invoice. The nested invoice and parent objects
 * each arrive wrapped under a "data" key, which InvoiceData and ParentData unwrap.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CartItem{
    @SerializedName("id")
    @Expose
    private int id;

    /**
     * Filled from the JSON key "user_id", so the field name and the key differ.
     */
    @SerializedName("user_id")
    @Expose
    private int parentId;

    @SerializedName("invoice_id")
    @Expose
    private int invoiceId;

    @SerializedName("invoice")
    @Expose
    private InvoiceData invoiceData;

    @SerializedName("parent")
    @Expose
    private ParentData parentData;

    public int getId() {return id;}

    public int getParentId() {return parentId;}

    public int getInvoiceId() {return invoiceId;}

    public InvoiceData getInvoiceData() {return invoiceData;}

    public ParentData getParentData(){return parentData;}
}
