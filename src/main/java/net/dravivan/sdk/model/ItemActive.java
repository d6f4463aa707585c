/*
 * A plain pair of category key and product id, with public mutable fields and a readable toString.
 */
package net.dravivan.sdk.model;

/**
 * A product that the item store shows: key is the category key, itemId the product id.
 */
public class ItemActive {
	public String key;
	public String itemId;

	public ItemActive(String key, String itemId) {
		this.key = key;
		this.itemId = itemId;
	}

    @Override
    public String toString() {
        return "ItemActive [key=" + key + ", itemId=" + itemId + "]";
    }
}
