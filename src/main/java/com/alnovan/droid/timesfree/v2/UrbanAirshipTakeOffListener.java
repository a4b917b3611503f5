/*
 * Callback with one method, takeOffSuccess, which takes no arguments and returns nothing.
 */
package com.alnovan.droid.timesfree.v2;

public interface UrbanAirshipTakeOffListener {
    void takeOffSuccess();
}
