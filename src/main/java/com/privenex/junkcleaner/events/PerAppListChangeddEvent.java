/*
 * Event with an optional package name that stays an empty string when built without one.
 */
package com.privenex.junkcleaner.events;

public class PerAppListChangeddEvent {
	
	private String mPackage ="";

	public PerAppListChangeddEvent(){
		
	}
	public PerAppListChangeddEvent(String appPackage){
		mPackage = appPackage;
	}
	public String getPackage(){
		return mPackage;
	}
}
