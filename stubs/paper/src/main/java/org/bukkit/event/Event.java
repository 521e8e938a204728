// Stand-in for the Paper API: org.bukkit.event.Event, written from Sentinel's calls.
package org.bukkit.event;

/** Base of every event; subclasses keep a static HandlerList returned by getHandlers()/getHandlerList(). */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether an action goes ahead: DENY stops it, DEFAULT leaves it to the server, ALLOW lets it happen. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
