/*
 * Marker event with no fields; posting an instance is the whole signal.
 */
package com.privenex.junkcleaner.events;

public class RestartAppEvent {
}
