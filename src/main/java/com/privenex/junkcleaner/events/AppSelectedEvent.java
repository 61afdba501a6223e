/*
 * Event carrying one package name, set at construction and returned by getPackage.
 */
package com.privenex.junkcleaner.events;

public class AppSelectedEvent {
	
	private String mPackage ="";

	public AppSelectedEvent(String appPackage){
		mPackage = appPackage;
	}
	public String getPackage(){
		return mPackage;
	}
}
