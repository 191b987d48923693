// Stand-in for Firebase's instance-id service, which hands out a push token through
// Google Play services and the maker's Firebase project; neither exists here.
// One instance with a random instance id, made once, as its token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString());

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Already complete here, unlike Firebase's asynchronously completed task.
        return Tasks.forResult(this.result);
    }
}
