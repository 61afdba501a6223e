package com.privenex.junkcleaner;

/**
 * The adapters' handle on the app; nothing is asked of it yet.
 */
public interface IAppController {
}
