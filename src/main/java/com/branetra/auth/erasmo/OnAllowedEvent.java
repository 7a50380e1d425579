/*
 * Immutable event carrying one long id, fixed at construction.
 */
package com.branetra.auth.erasmo;

public class OnAllowedEvent {

    private final long id;


    public OnAllowedEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
