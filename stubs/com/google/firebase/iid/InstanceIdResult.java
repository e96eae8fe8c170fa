/*
 * A stand-in for InstanceIdResult of Firebase Instance ID: the token of this install.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
