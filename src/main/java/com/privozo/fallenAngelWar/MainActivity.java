/*
 * Starts the billing bridge when the activity is created, and keeps the activity in a static field
 * so the static methods called from outside can reach it. SendMessageToLua forwards a string
 * unchanged to the game object "Main" as a call to "OnAndroidMessage". SaveCpOrderId writes a JSON
 * order record to the private "cp_order_id" preferences, keyed by the record's "sku" field.
 */
package com.privozo.fallenAngelWar;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity, started by Unity. The Lua side reads IabSetupSuccess and messageToken,
 * calls the billing bridge through billing, and gets its answers through SendMessageToLua.
 */
public class MainActivity extends UnityPlayerActivity {

	private static final String TAG = "MainActivity";
	private static final String LUA_GAME_OBJECT = "Main";
	private static final String LUA_METHOD = "OnAndroidMessage";
	private static final String CP_ORDER_ID_PREFS = "cp_order_id";

	/**
	 * SaveCpOrderId reads preferences through this field, so onCreate must have run first.
	 */
	private static MainActivity instance;

	public static String messageToken;

	public boolean IabSetupSuccess = false;
	public MyBillingImpl billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		billing = new MyBillingImpl();
		billing.initialize(this);
	}

	public static void SendMessageToLua(String msg) {
		UnityPlayer.UnitySendMessage(LUA_GAME_OBJECT, LUA_METHOD, msg);
	}

	// 保存订单号：每个 sku 只留最新的一条
	public static void SaveCpOrderId(String json) {
		try {
			// A record without "sku", or text that is not JSON, throws here and is only logged, so
			// nothing is saved.
			String sku = new JSONObject(json).getString("sku");
			instance.getSharedPreferences(CP_ORDER_ID_PREFS, Context.MODE_PRIVATE).edit()
					.putString(sku, json).apply();
		} catch (JSONException e) {
			Log.e(TAG, "SaveCpOrderId error!" + e.getMessage());
		}
	}

	public static void SetMessageToken(String token) {
		messageToken = token;
	}
}
