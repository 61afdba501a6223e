/*
 * Event carrying one package name, set at construction and returned by getPackage.
 */
package com.privenex.junkcleaner.events;

public class CustomSettingsChangedEvent {
	
	private String mPackage ="";

	public CustomSettingsChangedEvent(String appPackage){
		mPackage = appPackage;
	}
	public String getPackage(){
		return mPackage;
	}
}
