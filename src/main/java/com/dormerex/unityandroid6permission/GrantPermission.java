/*
 * Bridges Android runtime permissions to Unity. isPermissionGranted checks a permission at once.
 * grantPermission attaches a headless PermissionFragment, which requests the permission when it
 * starts and answers from onRequestPermissionsResult. Both paths end in SendMessage, which sends a
 * JSON permission/status pair to the GrantPermission object, with the callback name telling a
 * check result from a request result. Errors send bare PERMISSION_ERROR text instead.
 */
package com.dormerex.unityandroid6permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GrantPermission {

	private static final String TAG = "AIMGrantPermission";
	
	/**
	 * Tags the request made in onStart so that onRequestPermissionsResult handles only its own
	 * answer; the fragment removes itself only when the code matches.
	 */
	private static final int REQUEST_CODE_PERMISSION = 100;
	
	//permission status
	private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	
	/**
	 * Sent when the user refused but a rationale can still be shown, and by the check path for any
	 * permission not yet granted.
	 */
	private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	
	/**
	 * Sent when a refusal comes with no rationale to show, which is read as a permanent refusal;
	 * sent only when hasRequest is false.
	 */
	private static final String PERMISSION_DENIED_NEVER_ASK_AGAIN = "PERMISSION_DENIED_NEVER_ASK_AGAIN";
	
	/**
	 * Never put in JSON: the error paths send it followed by "_" and the exception message as bare
	 * text, e.g. PERMISSION_ERROR_null when the message is null.
	 */
	private static final String PERMISSION_ERROR = "PERMISSION_ERROR";
	
	
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME ="GrantPermission";
			    
    //callback methods in Unity GameObject
    private static final String UNITY_CALLBACK_CHECK_METHOD_NAME = "permissionCheckGrantedCallbackInternal";
    private static final String UNITY_CALLBACK_REQUEST_METHOD_NAME = "permissionRequestCallbackInternal";
		    
	
	/**
     * Check if the permission is granted
     */
    public static void isPermissionGranted(final Activity act, String permissionToCheck)
    {
    	Log.d(TAG, "isPermissionGranted " + permissionToCheck);
    	// Before API 23 permissions are granted at install time, so granted is reported without
    	// asking the system.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    	{
    		Log.d(TAG, "Build.VERSION.SDK_INT < 23 ("+Build.VERSION.SDK_INT + ")");
    		SendMessage( permissionToCheck, PERMISSION_GRANTED, UNITY_CALLBACK_CHECK_METHOD_NAME);
    	}
    	else
    	{
	    	try
	    	{    		
	    	    // This only reads the current state and shows no dialog; any result other than
	    	    // granted is reported as PERMISSION_DENIED, never as never-ask-again.
	    	    if (act.checkCallingOrSelfPermission(permissionToCheck) == PackageManager.PERMISSION_GRANTED)
	     	{
	     		Log.d(TAG, "already granted");
	     		SendMessage( permissionToCheck, PERMISSION_GRANTED, UNITY_CALLBACK_CHECK_METHOD_NAME);
	     	} else {
	     		Log.d(TAG, "permission deny or not granted yet");
	     		SendMessage( permissionToCheck, PERMISSION_DENIED, UNITY_CALLBACK_CHECK_METHOD_NAME);
	     	} 
	    	}
		    catch (Exception e) 
	    	{
		    	Log.d(TAG, String.format("Unable to request permission: %s", e.getMessage()));
	    		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_CHECK_METHOD_NAME, PERMISSION_ERROR + "_" + e.getMessage());
		    }	    	
    	}
    }

    
    /**
     * Request the permission
     */
	public static void grantPermission(final Activity act, String permissionToCheck, final boolean hasRequest)
	{	
		try
		{
			FragmentManager fragmentManager = act.getFragmentManager();
	        // requestPermissions and its result callback belong to a Fragment, so this call
	        // returns at once and the answer arrives later through the request callback.
	        Fragment mFragment = new PermissionFragment();
	        Bundle arguments = new Bundle();
	        arguments.putString("permission", permissionToCheck);
	        arguments.putBoolean("hasRequest", hasRequest);
	        mFragment.setArguments(arguments);
		    
		    
		    FragmentTransaction mFragTransaction = fragmentManager.beginTransaction();
	        // Container id 0 adds the fragment without a view; commit schedules the add, and the
	        // fragment's onStart then makes the request.
	        mFragTransaction.add(0, mFragment);
	        mFragTransaction.commit();
		}
	    catch (Exception e) 
	    { 
	    	Log.d(TAG, String.format("No hemos podiso solicitar permiso: %s", e.getMessage()));
    		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_REQUEST_METHOD_NAME, PERMISSION_ERROR + "_" + e.getMessage());
	    }
	}
	
	/**
	 * Requests the permission in its arguments once started and reports the user's answer. It is a
	 * public static class, so Android can recreate it when it recreates the activity.
	 */
	public static class PermissionFragment extends Fragment {
	           @TargetApi(Build.VERSION_CODES.M)
	           @Override
	           public void onStart(){
	               // onStart runs again whenever the activity restarts while this fragment is
	               // still attached, which repeats the request.
	               super.onStart();
	               Activity act = getActivity();
	               String permission = getArguments().getString("permission");
	               Log.d(TAG, "Starting request permission");
	               //both branches request the permission; they differ only in what is logged
	               if   (act.shouldShowRequestPermissionRationale(permission)) {
	                   Log.d(TAG, "Display UI and wait for user interaction");
	                   String permissions[] = new String[1];
	                   permissions[0] = permission;
	                   requestPermissions(permissions, REQUEST_CODE_PERMISSION);
	               }	              
	               else
	               {	                      
	                   Log.d(TAG, "requestPermissions");
	                   String permissions[] = new String[1];
	                   permissions[0] = permission;
	                   requestPermissions(permissions, REQUEST_CODE_PERMISSION);
	               }
	           }

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			{
				Log.d(TAG, "onRequestPermissionsResult");
				Activity act = getActivity();
				String permission = getArguments().getString("permission");
				boolean hasRequest = getArguments().getBoolean("hasRequest");
				FragmentManager fragmentManager = getFragmentManager();
				if (requestCode == REQUEST_CODE_PERMISSION){
	    	        // An empty grantResults matches neither branch, so nothing is sent to Unity,
	    	        // but the fragment is still removed.
	    	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	    	            //If permission granted....
	    	            Log.d(TAG, "permiso aprobado por el usuario");
	 			        Log.d(TAG, PERMISSION_GRANTED);
				        SendMessage(permissions[0], PERMISSION_GRANTED, UNITY_CALLBACK_REQUEST_METHOD_NAME);
	    	        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
	    	            //If permission denied....
                     if (act.shouldShowRequestPermissionRationale(permission)) {
                          Log.d(TAG, "permiso denegado por el usuario");
				        Log.d(TAG, PERMISSION_DENIED);
	                      SendMessage(permissions[0], PERMISSION_DENIED, UNITY_CALLBACK_REQUEST_METHOD_NAME);
                     } 
	                
			        else {
		                   Log.d(TAG, PERMISSION_DENIED_NEVER_ASK_AGAIN);
					 // With hasRequest the user is taken to this app's details screen in system
					 // settings instead, and no message goes to Unity on this path.
					 if(hasRequest)
					{
				            Log.d(TAG, "permiso denegado por el usuario con el checkbox marcado de 'no mostrar mas'");
					     // Go to Settings
	               		 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + act.getPackageName()));
	               		 intent.addCategory(Intent.CATEGORY_DEFAULT);
	               		 act.startActivity(intent); 
				        } 
					 else
					 {
				      SendMessage(permissions[0], PERMISSION_DENIED_NEVER_ASK_AGAIN, UNITY_CALLBACK_REQUEST_METHOD_NAME);
					 }
			        }
	    	        }

                    FragmentTransaction mFragTransaction = fragmentManager.beginTransaction();
	               mFragTransaction.remove(this);
	               mFragTransaction.commit();
	    	    }
			}
	}

	/**
	 * Builds the JSON as text with unquoted values, e.g. {"permission":android.permission.CAMERA,
	 * "status":PERMISSION_GRANTED}; Android's lenient org.json parser reads the bare words as
	 * strings, and toString sends them back quoted. A value holding a comma or colon can make the
	 * parse fail, and the catch then sends the error text to the same callback.
	 */
	static void SendMessage(String permissionToCheck, String status, String callbackMethod)
    {
    	try
    	{
	   		// --------- Create json object to send
			String jsonString = "{"+"\"permission\":"+permissionToCheck;
			jsonString = jsonString + ", \"status\":"+status+"}";
			JSONObject jsonResult = new JSONObject(jsonString);
			 
	        //Send result to Unity
    		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callbackMethod, jsonResult.toString());
    	}
	    catch (Exception e) 
	    { 
	    	Log.d(TAG, String.format("No hemos podiso solicitar permiso: %s", e.getMessage()));
    		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callbackMethod, PERMISSION_ERROR + "_" + e.getMessage());
	    }
    }
}
