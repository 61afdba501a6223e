/*
 * Reports byte sizes for the filesystem that holds the data directory, computed as StatFs block
 * counts times block size. Each call takes a fresh snapshot, so results from separate calls may
 * not add up exactly.
 */
package com.privenex.junkcleaner.logic;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        // Available blocks are those usable by apps, which can be fewer than free blocks because
        // of reserved space.
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    public static long getUsedInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long aBlocks = stat.getAvailableBlocksLong();

        // Used is total minus available, so reserved blocks count as used. For example, 1000 total
        // and 200 available blocks of 4096 bytes give 800 × 4096 = 3,276,800 bytes.
        return (totalBlocks-aBlocks) * blockSize;
    }
}
