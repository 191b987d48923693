/*
 * Callback that TokenStorage calls with each newly set token.
 */
package com.telnovio.android;

public interface TokenObserver {
    void onTokenChanged(String token);
}
