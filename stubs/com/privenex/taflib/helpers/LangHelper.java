package com.privenex.taflib.helpers;

/**
 * Stand-in for the maker's taflib library, which is not served.
 */
public class LangHelper {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
