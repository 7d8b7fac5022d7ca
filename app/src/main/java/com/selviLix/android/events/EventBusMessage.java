/*
 * Carries one string message over the event bus; receivers match on its text.
 */
package com.selviLix.android.events;

public class EventBusMessage {

    public final String message;

    public EventBusMessage(String message) {
        this.message = message;
    }
}
