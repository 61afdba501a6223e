/*
 * Holds one exception-list row: an integer id and a package name, in the shape ExceptionAppDB
 * reads and writes. The no-argument constructor leaves the package as an empty string rather than
 * null.
 */
package com.privenex.junkcleaner.db;

import com.privenex.taflib.helpers.LogHelper;

public class AppEntity implements Cloneable{
	public static String TAG = AppEntity.class.getSimpleName();

	private int mId;
	private String mPackage;

	public AppEntity() {
		init();
	}

	public AppEntity(String packageName) {
		init();
		
		mPackage = packageName;
	}

	private void init() {
		mPackage = "";

	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getId() {
		return this.mId;
	}

	public void setPackage(String appPackage) {
		this.mPackage = appPackage;
	}

	public String getPackage() {
		return mPackage;
	}

	@Override
	public AppEntity clone() {
		// If super.clone throws, the exception is logged and this same instance is returned
		// instead of a copy.
		AppEntity obj = this;
		try {
			obj = (AppEntity) super.clone();
		} catch (Exception e) {
			LogHelper.logx(e);
		};
        return obj;
    }
}
