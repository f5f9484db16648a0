/*
 * Holds an int id and an int value, both 0 until set, through plain getters and setters.
 */
package com.torlabex.dgnotifyservice;

public class DGPollServiceResource {
	//member fields
	private int mId;
	private int mValue;
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public void setValue(int value) {
		mValue = value;
	}
	
}
