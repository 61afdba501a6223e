/*
 * Event with an optional package name; the no-argument form, posted by ExceptionAppDB, leaves it
 * empty.
 */
package com.privenex.junkcleaner.events;

public class ExceptionListChangedEvent {
	
	private String mPackage ="";

	public ExceptionListChangedEvent(){
		
	}
	public ExceptionListChangedEvent(String appPackage){
		mPackage = appPackage;
	}
	public String getPackage(){
		return mPackage;
	}
}
