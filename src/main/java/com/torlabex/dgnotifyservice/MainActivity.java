/*
 * Test screen with three buttons: two start the poll service for different channel strings, and
 * one clears the stored alarms. onCreate fills a ten-slot resource-id array indexed by the
 * DGPollService RESOURCE_ constants, and that same array is passed on every start. The mobile
 * context is always "googleplay".
 */
package com.torlabex.dgnotifyservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.R;

public class MainActivity extends Activity {
	
	private Button mStartButton;
	private Button mStartButtonTwo;
	private Button mDeleteButton;
	
	/**
	 * Set once in onCreate and shared by both start handlers, so it is filled before any click can
	 * arrive.
	 */
	private int[] resourceArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Length 10 must exceed every RESOURCE_ index written below; a constant of 10 or more
		// would throw ArrayIndexOutOfBoundsException here.
		resourceArray = new int[10];
		
		/*
		 * Resource Array
		 * 
		 * [custom_layout_id, small_bg_id, small_x_id, small_y_id,
		 * 	  large_bg_id, large_x_id, large_y_id,
		 *    title_id, text_id, image_id]
		 */
		resourceArray[DGPollService.RESOURCE_CUSTOM_LAYOUT] = R.layout.custom_notification;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DG] = android.support.v7.appcompat.R.drawable.abc_ab_bottom_solid_light_holo;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_HOW] = R.drawable.common_signin_btn_icon_disabled_light;
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DRAGON] = R.drawable.common_signin_btn_icon_disabled_focus_dark;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DG] = R.drawable.air_72px_mobile_eula;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_HOW] = R.drawable.common_signin_btn_icon_disabled_focus_light;
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DRAGON] = R.drawable.common_signin_btn_icon_disabled_dark;
		resourceArray[DGPollService.RESOURCE_TITLE] = R.color.common_signin_btn_light_text_pressed;
		resourceArray[DGPollService.RESOURCE_TEXT] = R.color.common_signin_btn_light_text_disabled;
		resourceArray[DGPollService.RESOURCE_IMAGE] = R.color.common_signin_btn_light_text_default;
		
		// Buttons are looked up after setContentView. If an id is not in the inflated layout,
		// findViewById returns null and setOnClickListener throws.
		mStartButton = (Button)findViewById(R.color.common_signin_btn_dark_text_default);
		mStartButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startDGService();				
			}
			
		});
		
		mStartButtonTwo = (Button)findViewById(R.color.common_signin_btn_dark_text_pressed);
		mStartButtonTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDGService2();
			}
			
		});
		
		mDeleteButton = (Button)findViewById(R.color.common_signin_btn_dark_text_disabled);
		mDeleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				deleteAlarms();
			}
			
		});
	
	}
	
	/**
	 * Each tap shows a toast and calls checkPollService again with the same channel, context and
	 * array. The only difference from startDGService2 is the channel string.
	 */
	protected void startDGService() {
		Toast.makeText(MainActivity.this, "toggle service",
				Toast.LENGTH_SHORT).show();
		DGPollService.checkPollService(MainActivity.this,
				"com.torlabex.somegame3.channelA", "googleplay", resourceArray);
	}
	
	protected void startDGService2() {
		Toast.makeText(MainActivity.this, "toggle service2",
				Toast.LENGTH_SHORT).show();
		DGPollService.checkPollService(MainActivity.this,
				"com.torlabex.somegame3.channelB", "googleplay", resourceArray);
	}
	
	protected void deleteAlarms() {
		Toast.makeText(MainActivity.this, "delete alarms", 
				Toast.LENGTH_SHORT).show();
		DGPollService.clearAllAlarms(MainActivity.this);
	}
}
