/*
 * Holds the SDK version, the platform name, the push registration status values, and the remote
 * endpoints and web pages the SDK uses.
 */
package net.dravivan.sdk;

public final class Const {
	
	public static final String SDK_VERSION = "2.0.1";
	static final String PLATFORM = "android";
	
	/**
	 * AppC.isRegist compares the stored status with GCM_STATUS_REGIST.
	 */
	static final String GCM_STATUS_NOT_REGIST = "0";
	static final String GCM_STATUS_REGIST = "1";
	
	/**
	 * These base addresses are not final, but the derived constants below are built once, when the
	 * class is initialized, so changing a base later does not change them.
	 */
	static String _API = "https://api.vendor-gateway.example/sdk";
	static String _WEB = "https://contents.vendor-gateway.example";
	
	//Common Management API
	static final String API_INIT = _API + "/init/launch";
	
	//item store
	static final String API_ITEMS_INIT = _API + "/items";
	static final String API_ITEMS_SYNC = _API + "/items/sync";
	static final String API_ITEMS_LOG = _API + "/items/log";
	/**
	 * Unlike the other addresses, this one is not built from a base.
	 */
	static final String WEB_ITEM_STORE = "https://webview.vendor-gateway.example/webview/ip/builderv21/";
	
	//push
	static final String API_PUSH_DEVICE = _API + "/push/device";
	
	//data store
	static final String API_DATAS_GETS = _API + "/datas";
	/**
	 * Uses the same address as API_DATAS_GETS.
	 */
	static final String API_DATAS_PUTS = _API + "/datas";
	
	//recover
	static final String WEB_RECOVER_GENERATE = _WEB + "/page/sdk/recover/generate/index.html";
	static final String WEB_RECOVER_RESTORE = _WEB + "/page/sdk/recover/restore/index.html";
	static final String API_RECOVER_IS_RESTORED = _API + "/recover/isRestored";
}
