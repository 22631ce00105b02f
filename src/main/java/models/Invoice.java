/*
 * Gson-mapped invoice with public fields for its number, dates, status, student, one line item and
 * total. belongsToCart is a flag that callers set themselves.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Invoice {

    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("student_id")
    @Expose
    public String student_id;

    @SerializedName("invoice_no")
    @Expose
    public String invoice_no;

    @SerializedName("invoice_issue_date")
    @Expose
    public String invoice_issue_date;

    @SerializedName("due_date")
    @Expose
    public String due_date;

    @SerializedName("status")
    @Expose
    public InvoiceStatus status;

    @SerializedName("student")
    @Expose
    public Student student;

    /**
     * A single InvoiceItem object, not a list.
     */
    @SerializedName("invoice_item")
    @Expose
    public InvoiceItem invoice_item;

    @SerializedName("invoice_title")
    @Expose
    public String invoice_title;

    @SerializedName("description")
    @Expose
    public String description;

    /**
     * Its key is the capitalised "TotalAmount", unlike the snake_case keys above.
     */
    @SerializedName("TotalAmount")
    @Expose
    public int TotalAmount;

    /**
     * Has no JSON annotations; it defaults to false and holds whatever setBelongsToCart last
     * assigned.
     */
    private boolean belongsToCart;

    public boolean isBelongsToCart() {
        return belongsToCart;
    }

    public void setBelongsToCart(boolean belongsToCart) {
        this.belongsToCart = belongsToCart;
    }
}
