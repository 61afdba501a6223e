/*
 * Reads device storage and memory figures. Internal storage comes from StatFs on the data
 * directory, in bytes; RAM comes from ActivityManager.MemoryInfo, mostly in whole megabytes; and
 * the per-app heap limit comes from Runtime. The percentage helpers combine the total and
 * available readers and truncate the result to an int.
 */
package com.privenex.junkcleaner.logic;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.privenex.junkcleaner.App;

public class MemoryUtil {
	public static long MB_2_BYTES=1024L*1024L;
	public static long MB_2_K=1024L;

	/**
	 * method to get total size in bytes of internal storage
	 */
	public static long getTotalInternalStorageSizeInBytes() {

		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

		// Block size times block count: 4096-byte blocks times 1,000,000 blocks gives
		// 4,096,000,000 bytes, a product held in a long because it exceeds the int range.
		long bytesAvail = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
		return bytesAvail;

	}


	/**
	 * method to get available bytes of internal storage
	 */
	public static long getAvailableInternalStorageSizeInBytes() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

		long bytesAvail = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
		return bytesAvail;

	}


	/**
	 * get maximum memory can used by an apk
	 */
	public static int getMaxAllowMemory() {
		Runtime info = Runtime.getRuntime();
		// Integer division truncates: a 268,435,456-byte limit gives 256, and any remainder below
		// 1 MiB is dropped.
		long maxAllowMemory = info.maxMemory()/MB_2_BYTES;
		return (int) maxAllowMemory;
	}



	public static long getTotalMemory(){
		ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memInfo = new MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long totalMemory = memInfo.totalMem/MB_2_BYTES;

		return totalMemory;
	}

	public static long getAvailableMemory() {


		ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memInfo = new MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long availMemory = memInfo.availMem/MB_2_BYTES;

		return availMemory;
	}

	public static long getAvailableMemoryInBytes() {


		ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memInfo = new MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long availMemory = memInfo.availMem;

		return availMemory;
	}


	public static long getUsedMemory(){
		// Total and available are each truncated to megabytes and read in separate queries, so the
		// result can differ slightly from a byte-level subtraction.
		return getTotalMemory() - getAvailableMemory();

	}

	public static int getUsedMemoryPercent(){

		long totalMem = getTotalMemory();
		long availMem = getAvailableMemory();

		// Float math avoids integer division: total 4000 MB and available 1000 MB give 3000/4000 =
		// 0.75, then 75. A total and available of 0 give NaN, which casts to 0.
		float diff = totalMem - availMem;
		float percent = diff/totalMem;
		percent *= 100;

		return (int) percent;
	}

	public static int getUsedStoragePercent(){
		long total = getTotalInternalStorageSizeInBytes();
		long free = getAvailableInternalStorageSizeInBytes();

		float diff = total - free;
		float percent = diff/total;
		percent *= 100;

		return (int) percent;
	}

}
