/*
 * Gson-mapped priced item whose price and description arrive as strings.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriceItem {

    /**
     * The id field is filled from the key "item", not "id".
     */
    @SerializedName("item")
    @Expose
    public String id;

    @SerializedName("item_price")
    @Expose
    public String item_price;

    @SerializedName("item_description")
    @Expose
    public String item_description;
}
