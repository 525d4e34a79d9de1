package com.selnolix.observers;

/**
 * Marker interface for all callbacks used with implementing {@link ComigoObserver}s.
 *
 */
public interface ComigoObserverCallback {
    // marker interface
}
