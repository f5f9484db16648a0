package com.torlabex.dgnotifyservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sysafen.dsoNotify.DeviceSharedObject;
import com.sysafen.fudiDGPoll.utils.Fudi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * IntentService that handles create, delete and alarm requests one at a time on a worker thread.
 * The request type is chosen by the "serviceIntentType" extra.
 */
public class DGPollService extends IntentService {
	//settings
	public static final String SERVICE_VERSION = "1.3.17";
	public static final boolean DEBUG_MODE = false;
	
	public static final boolean USE_OPTOUT = true;

	public static final String TAG = "DGPollService";
	public static final String POLL_URI = "http://poll-server.example:29445/notification";
	/**
	 * 1000*60*60*3 = 10,800,000 ms, which fits in an int.
	 */
	public static final int POLL_INTERVAL = 1000 * 60 * 60 * 3;	//poll for messages every 3 hours (in milliseconds)
	
	//special static constants for the Alarm state
	public static final String SERVICE_INTENT_TYPE_CREATE = "createAlarm";
	public static final String SERVICE_INTENT_TYPE_ALARM = "runAlarms";
	public static final String SERVICE_INTENT_TYPE_DELETE = "deleteIntent";
	
	/**
	 * Indexes into the "resourceArray" int array. insertResources stores element i under id i, and
	 * onBootCompleted rebuilds the array by those ids, so this order must stay fixed.
	 */
	public static final int RESOURCE_CUSTOM_LAYOUT = 0;
	public static final int RESOURCE_SMALL_ICON_DG = 1;
	public static final int RESOURCE_SMALL_ICON_HOW = 2;
	public static final int RESOURCE_SMALL_ICON_DRAGON = 3;
	public static final int RESOURCE_LARGE_ICON_DG = 4;
	public static final int RESOURCE_LARGE_ICON_HOW = 5;
	public static final int RESOURCE_LARGE_ICON_DRAGON = 6;
	public static final int RESOURCE_TITLE = 7;
	public static final int RESOURCE_TEXT = 8;
	public static final int RESOURCE_IMAGE = 9;

	//our database
	private DGPollServiceDatabaseHelper alarmDatabaseHelper;
    
	//constructor
	public DGPollService() {
		super("DGPollService");
	}
	
	//run when the service is started from something else
    @Override
    protected void onHandleIntent(Intent intent)  
    {
    	//poll server and issue notifications
    	try {
	    	// A new helper is opened for each intent, and each branch closes it before it returns.
	    	alarmDatabaseHelper = new DGPollServiceDatabaseHelper(this);
	    	
	    	Log.d(TAG, "onHandleIntent: "+intent.getStringExtra("serviceIntentType")+" :: "+DGPollService.SERVICE_VERSION);
	    	
	    	// Without a "serviceIntentType" extra this throws, and the outer catch tracks it. Any
	    	// type other than create or delete runs the alarm branch.
	    	if(intent.getStringExtra("serviceIntentType").equals(SERVICE_INTENT_TYPE_CREATE)) {
	    		insertAlarm(intent);
	    		alarmDatabaseHelper.close();
	    	}else if(intent.getStringExtra("serviceIntentType").equals(SERVICE_INTENT_TYPE_DELETE)) {
	    		Log.d(TAG,"Deleting all alarms...");
	    		alarmDatabaseHelper.deleteAlarms();
	    		alarmDatabaseHelper.close();
	    	}else {
	    		Log.i(TAG, "Alarm!");
		    	DGPollServiceAlarm alarm = null;
		    	
		    	//before running the alarm, we need to query the server notifications table for the fudi to see if there is anything to show.
		    	
		    	DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = alarmDatabaseHelper.queryAlarms();
		    	
		    	Log.d(TAG, "Total alarms in DB: "+alarmCursor.getCount());
		    	
		    	String concatenatedChannels = "";
		    	String failedChannels = "";
		    	
		    	if(alarmCursor.getCount() > 0) {
		    		//for each alarm in our list, check that each channel is not set to notify:false
		    		DeviceSharedObject dso = null;
		    			
		    		// Each stored row is one channel. The DSO is fetched only once, for the first
		    		// non-null row, and is reused for every row after it.
		    		while(alarmCursor.moveToNext()) {
		    			alarm = alarmCursor.getAlarm();
		    			if (alarm != null) {
		    				//fetch data from DSO
			    			Log.d(TAG,"Alarm: "+alarm.getFudiId()+" :: "+alarm.getChannel()+" :: "+alarm.getMobileContext());
			    			
			    			if (dso == null) {
			    				// grab data from server, if we've not already got it
			    				dso = DeviceSharedObject.getFromServer(alarm.getFudiId(), getApplication().getPackageName(), alarm.getMobileContext());
			    			}
				    	
			    			// A single failed fetch ends the whole poll, and no channel is
			    			// requested.
			    			if(!dso.fromServer) {
			    				//uh-oh
				    			Log.e(TAG, "Failed to obtain DSO from server");
				    			alarmCursor.close();
					    		alarmDatabaseHelper.close();
				    			DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "In alarm loop", "Failed to obtain DSO from server", "0");
				    			return;
			    			}
			    			
			    			//find the value of notify<channel>
			    			if (DGPollService.USE_OPTOUT && !dso.data.containsKey("notify"+alarm.getChannel())) {
			    				//oh, this is probably somehow not set, add issue log
			    				failedChannels += alarm.getChannel()+",";
			    				Log.d(TAG,"Client has not registered for notifications from "+alarm.getChannel());
			    			}else if (DGPollService.USE_OPTOUT && dso.data.containsKey("notify"+alarm.getChannel())) {
			    				//get the notify value
				    			String theRule = dso.data.get("notify"+alarm.getChannel());
				    			
				    			Log.d(TAG,"Rule is: notify"+alarm.getChannel()+" = "+theRule);
				    			
				    			//if it's set to false, then we can log the error but not let any messages go out
				    			if(theRule.equalsIgnoreCase("false")) {
				    				failedChannels += alarm.getChannel()+",";
				    				Log.d(TAG, "We are specifically not allowed to dispatch notifications to channel "+alarm.getChannel());	
				    			}else {				    			
					    			//concatenate the channels - push calls them "channels", DSO calls them "rules"
					    			concatenatedChannels += alarm.getChannel()+",";
				    			}
			    			}
		    			}
		    		}
		    		
		    		// Also reached when every row was opted out or never registered.
		    		// failedChannels then lists them all.
		    		if(concatenatedChannels.length() == 0) {
		    			//we have no valid channels to check - exit (event type 5 = notify state change)
		    			DeviceSharedObject.trackEvent(5, alarm.getFudiId(), alarm.getMobileContext(), "", failedChannels, "optout");
		    			Log.d(TAG,"We have no valid channels to check");
		    			alarmCursor.close();
		    			alarmDatabaseHelper.close();
		    			return;
		    		}
		    		
		    		//trim off an extra ","
		    		alarm.setChannel(concatenatedChannels.substring(0, concatenatedChannels.length() - 1));
		    		
		    		Log.d(TAG,"Concatenated Channels: "+alarm.getChannel());
		    		
		    		//track this event so we can figure out which channels are valid/invalid
					DeviceSharedObject.trackEvent(5, alarm.getFudiId(), alarm.getMobileContext(), alarm.getChannel(), failedChannels, "optin");
		    		
		    		//now hit the server to get new notifications
		    		HttpClient theClient = new DefaultHttpClient();
		    		//data, version and context
		    		HttpGet alarmData = new HttpGet(POLL_URI+"?p="+alarm.getChannel()+"&c="+alarm.getMobileContext()+"&d="+alarm.getFudiId()+"&v="+SERVICE_VERSION);
		    		InputStream response;
		    		
		    		try {
		    			HttpResponse theResponse = theClient.execute(alarmData);
		    			HttpEntity theEntity = theResponse.getEntity();
		    			response = theEntity.getContent();
		    			
		    			BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(response));
		    			StringBuilder responseLine = new StringBuilder();
		    			String lineTemp = null;
		    			// A response line that is exactly "false" means there is nothing to show.
		    			// All lines are still read and joined with "\n" so the full body is
		    			// logged.
		    			boolean noReturn = false;
		    			
		    			while((lineTemp = responseBuffer.readLine()) != null)
		    			{
		    				if(lineTemp.equals("false")) {
		    					noReturn = true;
		    				}
		    				
		    				responseLine.append(lineTemp+"\n");
		    			}
		    			
		    			response.close();
		    			
		    			String result = responseLine.toString();
		    			Log.d(TAG,"Result: "+result);
		    			
		    			// The whole body is handed on as one JSON object, so each poll shows at
		    			// most one notification.
		    			if(!noReturn) {
		    				//we got an answer, we can thusly deduce that the server posted _something_ (event type 7)
		    				DeviceSharedObject.trackEvent(7, alarm.getFudiId(), alarm.getMobileContext());
		    			
		    				//build notification out of result
		    				Log.d(TAG,"Devliery received!");
		    				
		    				//build the notification
			    			DGNotificationBuilder.buildDGNotification(result, this, alarm, intent);
		    			}
		    			
			    	} catch (Exception e) {
			    		//server probably down, try again later
		    			DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "Attempting to hit the server for new notifications", e.getMessage(), "2");
					
			    		Log.e(TAG,"Failed to fetch data from server: "+e.getMessage());
			    		
			    		alarmCursor.close();
			    		alarmDatabaseHelper.close();
			    		return;
			    	}	
		    	}
		    	alarmCursor.close();
		    	alarmDatabaseHelper.close();
	    	}
    	}catch(Exception e) {
    		// Keeps any failure in the service from escaping. An empty context is sent because
    		// none is known here.
    		DeviceSharedObject.trackEvent(4, Fudi.get(this), "", "General error while firing Intent", e.getMessage(), "902");
			Log.e(TAG,"General Intent Error: "+e.getMessage());
    	}
    }
    
    /**
     * Adds the row only when querySpecificAlarm finds no match, so repeated calls with the same
     * values do not add duplicates. It reads the "fudiID" and "contextString" extras set by
     * checkPollService.
     */
    protected void insertAlarm(Intent intent) {
    	DGPollServiceAlarm alarm = new DGPollServiceAlarm();
    	alarm.setChannel(intent.getStringExtra("channel"));
    	alarm.setFudiId(intent.getStringExtra("fudiID"));
    	alarm.setMobileContext(intent.getStringExtra("contextString"));
    	
    	Log.d(TAG,"insertAlarm: "+alarm.getFudiId()+" :: "+alarm.getChannel()+" :: "+alarm.getMobileContext());
    	
    	//check if alarm exists in db first
    	DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = alarmDatabaseHelper.querySpecificAlarm(alarm);
    	
    	if(alarmCursor.getCount() == 0) {
	    	alarmDatabaseHelper.insertAlarm(alarm);
			Log.d(TAG,"Inserted new Alarm into DB");
    	}
    	
    	alarmCursor.close();
    }
    
    /**
     * Stores res[i] under id i. onBootCompleted uses these ids as array indexes.
     */
    protected static void insertResources(int [] res, DGPollServiceDatabaseHelper db) {
    	Log.d(TAG, "Inserting resources: "+res.length);
		
		for(int i = 0; i < res.length; i++) {
			db.insertResource(i, res[i]);
		}
    }
    
	/**
	 * Does nothing unless USE_OPTOUT is set. It queues a create request, then schedules the
	 * repeating poll only if no matching PendingIntent exists.
	 */
	public static void checkPollService(Context context, String channel, String mobileContext, int resArray[]) {
		if(DGPollService.USE_OPTOUT) {
			//timer starts once a client connects and this is called
			DGPollServiceDatabaseHelper alarmDatabaseHelper = new DGPollServiceDatabaseHelper(context);
	    	DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resourceCursor = alarmDatabaseHelper.queryResources();
	    	
	    	String currentFudiID = Fudi.get(context);
	    	
			Log.d(TAG,"checkPollService - fudiID: "+currentFudiID+" :: "+channel+" :: "+mobileContext);
	    	
	    	//put in a createAlarm intent so we get _something_ in the database
	    	Intent i = new Intent(context, DGPollService.class);
	    	i.putExtra("fudiID", currentFudiID);
	    	i.putExtra("contextString", mobileContext);
	    	i.putExtra("channel", channel);
	    	i.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_CREATE);
	    	
	    	// The IntentService handles requests in order, so this create is queued ahead of the
	    	// first poll fired by the alarm below.
	    	context.startService(i);
	    	
		    //if the alarm is off, we need to turn it on.
		    Intent alarmIntent = new Intent(context, DGPollService.class);
		    alarmIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_ALARM);
		    alarmIntent.putExtra("resourceArray", resArray);
		    
		    // PendingIntent matching ignores extras, so an alarm scheduled with a different
		    // resourceArray still matches here and keeps its old array.
		    PendingIntent alarmCheck = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		    //if alarmCheck is null, the alarm isn't set. because we use PendingIntent.getService, it should be exactly the same intent.
		    
		    if(alarmCheck == null) {
		    	//event type 3 = alarm set
		    	DeviceSharedObject.trackEvent(3, currentFudiID, mobileContext, "new");
				Log.d(TAG,"ALARM SET");
				
				Log.d(TAG, "Total resources in DB: "+resourceCursor.getCount());
				
				//insert resource array into the DB
				if(resourceCursor.getCount() == 0) {
					insertResources(resArray, alarmDatabaseHelper);								
				}
								
				alarmCheck = PendingIntent.getService(context, 0, alarmIntent, 0);
				
				//set the alarm
		    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    	
		    	//alarm fires right away, then every POLL_INTERVAL
		    	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, alarmCheck);
		    }else {
		    	//alarm already set
		    	DeviceSharedObject.trackEvent(3, currentFudiID, mobileContext, "already set");
				Log.d(TAG,"Alarm already set, do nothing");
		    }
			resourceCursor.close();
		    alarmDatabaseHelper.close();
		}
	}
    
    /**
     * Runs for any broadcast the receiver gets. Only the first alarm row is read, for tracking.
     * The resource array is rebuilt from the database so that polls after a reboot use the same
     * icons.
     */
    public static void onBootCompleted(Context context, Intent intent) {
    	//check if alarm set and set if necessary
    	Log.d(TAG,"onBootCompleted - Fire up the AlarmManager");
    	
    	try {
	    	DGPollServiceDatabaseHelper alarmDatabaseHelper = new DGPollServiceDatabaseHelper(context);
	    	DGPollServiceAlarm alarm = null;
	    	DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarmCursor = alarmDatabaseHelper.queryAlarms();
	    	
	    	Log.d(TAG, "Total alarms in DB: "+alarmCursor.getCount());
	    	if(alarmCursor.getCount() > 0) {
	    		alarmCursor.moveToNext();
	    		
	    		alarm = alarmCursor.getAlarm();
	    	}
	    		
	    	if(alarm == null) {
	    		Log.d(TAG,"No alarms found, can't restart");
	    		alarmCursor.close();
	    		alarmDatabaseHelper.close();
	    		return;
	    	}
	    	
	    	//set a "reboot" event (event type 1)
	    	DeviceSharedObject.trackEvent(1, alarm.getFudiId(), alarm.getMobileContext());
	    	Log.d(TAG,"Tracked this reboot");
	    	
	    	//fetch all resources out of the db for injection into the alarm intent
	    	DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resourceCursor = alarmDatabaseHelper.queryResources();
	     	
	    	Log.d(TAG, "Found resources: "+resourceCursor.getCount());
	     	
	     	// The array size equals the row count, so ids must run from 0 to count-1. A larger id
	     	// throws and lands in the catch below.
	     	int[] intArray = new int[resourceCursor.getCount()];
	     	if(resourceCursor.getCount() > 0) {	     		
	     		DGPollServiceResource res;
	     		while(resourceCursor.moveToNext()) {
	     			res = resourceCursor.getResource();
	     			if(res != null) {
	     				intArray[res.getId()] = res.getValue();
	     				Log.d(TAG,"After boot, resource["+res.getId()+"] = "+res.getValue());
	     			}
	     		}
	     	}
	     	
		    //if the alarm is off, we need to turn it on.
		    Intent alarmIntent = new Intent(context, DGPollService.class);
		    alarmIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_ALARM);
		    alarmIntent.putExtra("resourceArray", intArray);
		    
		    PendingIntent alarmCheck = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		    //if alarmCheck is null, the alarm isn't set. because we use PendingIntent.getService, it should be exactly the same intent.
		    
		    if(alarmCheck == null) {
		    	Log.d(TAG,"ALARM SET");
		    	alarmCheck = PendingIntent.getService(context, 0, alarmIntent, 0);
		    	//set the alarm
		    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    	
		    	//alarm fires right away, then every POLL_INTERVAL
		    	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, alarmCheck);
		    	
		    	//tell the alarm is set (event type 3)
		    	DeviceSharedObject.trackEvent(3, alarm.getFudiId(), alarm.getMobileContext(), "new");
		    }else {
		    	//alarm already set
		    	DeviceSharedObject.trackEvent(3, alarm.getFudiId(), alarm.getMobileContext(), "already set");
		    	Log.d(TAG,"Alarm already set, do nothing");
		    }
		    resourceCursor.close();
		    alarmCursor.close();
		    alarmDatabaseHelper.close();
    	}catch(Exception e) {
    		DeviceSharedObject.trackEvent(4, Fudi.get(context), "", "Attempting to handle a reboot", e.getMessage(), "901");
    		Log.e(TAG,"Reboot Error: "+e.getMessage());
    	}
    }
    
    public static void clearAllAlarms(Context context) {
    	//wipe the DB and cancel alarm
    	Log.d(TAG,"clearAllAlarms");
    	
    	// The same intent starts the delete request and is then used for the lookup. Since extras
    	// are ignored in matching, it finds the poll alarm's PendingIntent.
    	Intent i = new Intent(context, DGPollService.class);
    	i.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_DELETE);
    	context.startService(i);
    	
	    PendingIntent alarmCheck = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
	    
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(alarmCheck != null) {
			alarmManager.cancel(alarmCheck);
			// Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null,
			// so the next check schedules a fresh alarm.
			alarmCheck.cancel();
		}
    }
    
    //this is the native method that does basically what the service ane version does.
    public static void checkPollServiceNative(Context context, String channel, String mobileContext, int resArray[]) {
		DGPollServiceDatabaseHelper alarmDatabaseHelper = new DGPollServiceDatabaseHelper(context);
    	DGPollServiceDatabaseHelper.DGPollServiceResourceCursor resourceCursor = alarmDatabaseHelper.queryResources();
    	
    	String currentFudiID = Fudi.get(context);
    	
		Log.d(TAG,"checkPollServiceNative - fudiID: "+currentFudiID+" :: "+channel+" :: "+mobileContext+" :: "+DGPollService.SERVICE_VERSION+" :: "+DGPollService.POLL_INTERVAL);
    	
    	//put in a createAlarm intent so we get _something_ in the database
    	Intent i = new Intent(context, DGPollService.class);
    	i.putExtra("fudiID", currentFudiID);
    	i.putExtra("contextString", mobileContext);
    	i.putExtra("channel", channel);
    	i.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_CREATE);
    	
    	context.startService(i);
    	
	    //if the alarm is off, we need to turn it on.
	    Intent alarmIntent = new Intent(context, DGPollService.class);
	    alarmIntent.putExtra("serviceIntentType", DGPollService.SERVICE_INTENT_TYPE_ALARM);
	    alarmIntent.putExtra("resourceArray", resArray);
	    
	    PendingIntent alarmCheck = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
	    //if alarmCheck is null, the alarm isn't set. because we use PendingIntent.getService, it should be exactly the same intent.
	    
	    if(alarmCheck == null) {
	    	//event type 3 = alarm set
	    	DeviceSharedObject.trackEvent(3, currentFudiID, mobileContext, "new");
			Log.d(TAG,"ALARM SET");
			
			Log.d(TAG, "Total resources in DB: "+resourceCursor.getCount());
			
			//insert resource array into the DB
			if(resourceCursor.getCount() == 0) {
				insertResources(resArray, alarmDatabaseHelper);								
			}
							
			alarmCheck = PendingIntent.getService(context, 0, alarmIntent, 0);
			
			//set the alarm
	    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	
	    	//alarm fires right away, then every POLL_INTERVAL
	    	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, alarmCheck);
	    }else {
	    	//alarm already set
	    	DeviceSharedObject.trackEvent(3, currentFudiID, mobileContext, "already set");
			Log.d(TAG,"Alarm already set, do nothing");
	    }
	    
		resourceCursor.close();
	    alarmDatabaseHelper.close();
    }
}
