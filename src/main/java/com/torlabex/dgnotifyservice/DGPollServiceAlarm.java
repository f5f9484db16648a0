/*
 * Holder for one stored subscription: fudi id, channel and mobile context. During a poll the
 * service overwrites the channel with the comma-joined list of permitted channels before building
 * the server query.
 */
package com.torlabex.dgnotifyservice;

public class DGPollServiceAlarm {
	//member fields
	private String mChannel;
	private String mFudiId;
	private String mMobileContext;
	
	public String getFudiId() {
		return mFudiId;
	}
	
	public void setFudiId(String id) {
		mFudiId = id;
	}
	
	public String getChannel() {
		return mChannel;
	}
	
	public void setChannel(String channel) {
		mChannel = channel;
	}
	
	public String getMobileContext() {
		return mMobileContext;
	}
	
	public void setMobileContext(String mobileContext) {
		mMobileContext = mobileContext;
	}
	
}
