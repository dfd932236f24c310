// Stand-in for Firebase Instance ID (not served here): the instance id and its messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
