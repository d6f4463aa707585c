/*
 * Plain holder for an item record's id, key, name, count, store time and send status, with string
 * constants for the send-status values. It has no conversion or other logic.
 */
package net.dravivan.sdk.model;

public class ItemInfo {
	public String id;
	public String key;
	public String name;
	public int count;
	public String storeTime;
	/**
	 * Expected to hold one of the SEND_STATUS_* strings, though the constructor accepts any
	 * string.
	 */
	public String sendStatus;

	public final static String SEND_STATUS_INIT = "init";
	public final static String SEND_STATUS_NO = "no";
	public final static String SEND_STATUS_SUCCESS = "success";
	public final static String SEND_STATUS_FAILURE = "failue";

	public ItemInfo() {
	}

	public ItemInfo(String id, String key, String name, int count, String storeTime, String sendStatus) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}

    @Override
    public String toString() {
        return "Item [id=" + id + ", key=" + key + ", name=" + name + ", count=" + count + ", storeTime=" + storeTime + ", sendStatus=" + sendStatus + "]";
    }
}
