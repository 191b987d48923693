/*
 * Holds the latest push token in one lazily created shared instance and passes each value stored
 * by SetToken to every registered observer in registration order. Registering the same observer
 * twice makes it get called twice, and each removeObserver call drops one entry.
 */
package com.telnovio.android;

import java.util.ArrayList;
import java.util.Iterator;

public class TokenStorage {
    private static TokenStorage instance;
    private ArrayList<TokenObserver> observers = new ArrayList<>();
    private String token;

    public static TokenStorage getInstance() {
        if (instance == null) {
            instance = new TokenStorage();
        }
        return instance;
    }

    public void registerObserver(TokenObserver tokenObserver) {
        this.observers.add(tokenObserver);
    }

    public void removeObserver(TokenObserver tokenObserver) {
        this.observers.remove(tokenObserver);
    }

    public void notifyObservers() {
        Iterator<TokenObserver> it = this.observers.iterator();
        while (it.hasNext()) {
            it.next().onTokenChanged(this.token);
        }
    }

    public void SetToken(String token) {
        this.token = token;
        notifyObservers();
    }
}
