/*
 * Contract for objects that supply an Upgrader through upgrader().
 */
package com.privenex.junkcleaner.logic;

import com.privenex.junkcleaner.pro.Upgrader;

public interface IClientController {
    Upgrader upgrader();
}
