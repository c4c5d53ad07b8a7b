package com.dormerex.campaigntracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the "referrer" extra, pulls the five utm_ values out of it and forwards them to the Unity
 * object "CampaignTracking" as one JSON string.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver 
{
	private static final String TAG = "AIMCampaignTracking";
	
	    //callback to Unity GameObject
	    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME ="CampaignTracking";
			    
	    //callback methods in Unity GameObject
	    private static final String UNITY_CALLBACK_REQUEST_METHOD_NAME = "campaignTrackingRequestCallbackInternal";
	 	    
	@Override
	public void onReceive(Context context, Intent intent) {
	    Bundle extras = intent.getExtras();
	    // A broadcast without a referrer is read as an empty one.
	    String referrerString = extras == null ? "" : extras.getString("referrer", "");
	    Log.d(TAG, "CampaignTrackingReceiver: " + referrerString);
	    
	    // Each value stays an empty string when its key is absent, so Unity always gets all five
	    // keys.
	    String source="";
	    String medium="";
	    String term="";
	    String content="";
	    String campaign="";
	    // --------- Process referrer
	    Map<String, String> getParams = getHashMapFromQuery(referrerString);
	    //read the UTM parameters; missing ones stay empty
	    if(getParams.containsKey("utm_source")) {
	        source = getParams.get("utm_source");
	    }

	    if(getParams.containsKey("utm_medium")) {
	        medium = getParams.get("utm_medium");
	    }

	    if(getParams.containsKey("utm_term")) {
	        term = getParams.get("utm_term");
	    }

	    if(getParams.containsKey("utm_content")) {
	        content = getParams.get("utm_content");
	    }

	    if(getParams.containsKey("utm_campaign")) {
	    	campaign = getParams.get("utm_campaign");
	    }
	    
	    SendMessage(source, medium, term, content, campaign, UNITY_CALLBACK_REQUEST_METHOD_NAME);

	}
	
	/**
	 * The JSON always holds all five keys. Any failure is only logged, and Unity then receives no
	 * message at all.
	 */
	static void SendMessage(String source, String medium, String term, String content, String campaign, String callbackMethod)
    {
    	try
    	{
	   		// --------- Create json object to send
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("source", source);
			jsonResult.put("medium", medium);
			jsonResult.put("term", term);
			jsonResult.put("content", content);
			jsonResult.put("campaign", campaign);
			 
	        //Send result to Unity
    		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callbackMethod, jsonResult.toString());
    	}
	    catch (Exception e) 
	    { 
	    	Log.d(TAG, String.format("No hemos podido procesar referrer: %s", e.getMessage()));
	    }
    }

	/**
	 * Splits an &-separated query into URL-decoded key/value pairs in first-seen order. Pairs
	 * without '=' or with a malformed %-escape are dropped, and a repeated key keeps its last value:
	 * "a=1&b&a=2" gives {a=2}.
	 */
	static Map<String, String> getHashMapFromQuery(String query) 
	{
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    try 
	    {
		    String[] pairs = query.split("&");
		    for (String pair : pairs) 
		    {
		        int idx = pair.indexOf("=");
		        // pairs without a value separator cannot be split into key and value
		        if (idx < 0)
		        {
		            continue;
		        }
		        // The split is at the first '=', so a value may itself contain '=': "x=a=b" gives
		        // key x and value "a=b". URLDecoder also turns '+' into a space.
		        try
		        {
		            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		        }
		        catch (IllegalArgumentException e)
		        {
		            // a malformed %-escape drops only this pair
		        }
		    }
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	        e.printStackTrace();
	    }
	    return query_pairs;
	}
}
