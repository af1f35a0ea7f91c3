/*
 * Dispatches timer events to listeners held through weak references, each registration tied to one
 * enum constant and an optional integer filter. Listener lists live on the TimerEvent constants
 * themselves, so every EventBus instance shares them, while ListenerRef equality still keeps
 * registrations apart by the bus that created them. A post that arrives while listeners are being
 * notified, for example one made from inside onEvent, is queued and delivered after the current
 * round finishes, in arrival order. A listener whose referent has been collected is dropped when a
 * matching post reaches it.
 */
package com.fenredor.ktimer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {

    /**
     * Holds posts made during a dispatch round; drainQueue takes them out first-in, first-out.
     */
    private LinkedList<EventBus.QueuedEvent> queue = new LinkedList<>();
    /**
     * True while a dispatch round runs; post reads it to choose between notifying now and queuing.
     */
    private volatile boolean dispatching = false;

    public EventBus() {
    }

    /**
     * Keeps polling until the queue is empty, so posts that listeners queue during this loop are
     * delivered too. Only then is the flag cleared, letting later posts notify directly.
     */
    private void drainQueue() {
        for(EventBus.QueuedEvent evt = this.queue.poll(); evt != null; evt = this.queue.poll()) {
            this.dispatching = true;
            this.notifyListeners(evt.event, evt.filter, evt.payload);
        }

        this.dispatching = false;
    }

    /**
     * A registration matches when either filter is null or both are equal: a post with filter null
     * reaches every listener of the event, and a listener registered with null hears every filter.
     * Removing a cleared entry inside the loop works because a CopyOnWriteArrayList iterates over
     * a snapshot.
     */
    private void notifyListeners(EventBus.TimerEvent event, Integer filter, Object payload) {
        for(EventBus.ListenerRef ref : event.listeners) {
            if(ref.filter == null || filter == null || ref.filter.equals(filter)) {
                EventBus.TimerEventListener listener = ref.listener.get();
                if(listener != null) {
                    listener.onEvent(event, filter, payload);
                } else {
                    event.listeners.remove(ref);
                }
            }
        }

    }

    public void post(EventBus.TimerEvent event, Integer filter, Object payload) {
        if(!this.dispatching) {
            // Setting the flag before notifying makes nested posts queue instead of recursing; it
            // is cleared here only when nothing was queued, otherwise drainQueue clears it.
            this.dispatching = true;
            this.notifyListeners(event, filter, payload);
            if(this.queue.size() > 0) {
                this.drainQueue();
            } else {
                this.dispatching = false;
            }
        } else {
            EventBus.QueuedEvent q = new EventBus.QueuedEvent();
            q.event = event;
            q.filter = filter;
            q.payload = payload;
            this.queue.add(q);
        }

    }

    /**
     * Returns false and adds nothing when an equal registration (same bus, filter and listener
     * referent) already exists.
     */
    public boolean addListener(EventBus.TimerEventListener listener, EventBus.TimerEvent event, Integer filter) {
        boolean ok = !this.hasListener(listener, event, filter);
        if(ok) {
            event.listeners.add(new EventBus.ListenerRef(listener, filter));
        }

        return ok;
    }

    /**
     * The &= operator does not short-circuit, so every event is tried; the result is true only if
     * each was newly added, and true for an empty array.
     */
    public boolean addListeners(EventBus.TimerEventListener listener, EventBus.TimerEvent[] eventList, Integer filter) {
        boolean ok = true;

        for(int i = 0; i < eventList.length; ++i) {
            EventBus.TimerEvent event = eventList[i];
            ok &= this.addListener(listener, event, filter);
        }

        return ok;
    }

    /**
     * Builds a probe ListenerRef and relies on its equals, which compares referents through
     * WeakRef, so a fresh weak reference matches a stored one.
     */
    public boolean hasListener(EventBus.TimerEventListener listener, EventBus.TimerEvent event, Integer filter) {
        EventBus.ListenerRef find = new EventBus.ListenerRef(listener, filter);
        return event.listeners.contains(find);
    }

    public boolean removeListeners(EventBus.TimerEventListener listener, EventBus.TimerEvent[] eventList, Integer filter) {
        boolean ok = true;

        for(int i = 0; i < eventList.length; ++i) {
            EventBus.TimerEvent event = eventList[i];
            ok &= this.removeListener(listener, event, filter);
        }

        return ok;
    }

    /**
     * Returns false when no equal registration exists; removes only the first match.
     */
    public boolean removeListener(EventBus.TimerEventListener listener, EventBus.TimerEvent event, Integer filter) {
        EventBus.ListenerRef find = new EventBus.ListenerRef(listener, filter);
        return event.listeners.remove(find);
    }

    public interface TimerEventListener {

        void onEvent(EventBus.TimerEvent event, Integer filter, Object payload);
    }

    public static enum TimerEvent {
        EVENT_START,
        EVENT_PAUSE,
        EVENT_RESET,
        STATE_THEMING,
        STATE_MILLIS,
        STATE_MILLIS_RC,
        STATE_RUNS,
        STATE_SHOW_RING_STOP_BTN;

        /**
         * Per-constant list, copy-on-write so it can change while notifyListeners iterates it.
         */
        private CopyOnWriteArrayList<EventBus.ListenerRef> listeners = new CopyOnWriteArrayList<>();

        private TimerEvent() {
        }
    }

    private final class QueuedEvent {

        EventBus.TimerEvent event;
        Integer filter;
        Object payload;
    }

    private final class ListenerRef {

        private final WeakReference<EventBus.TimerEventListener> listener;
        private final Integer filter;

        private ListenerRef(EventBus.TimerEventListener listener, Integer filter) {
            this.listener = new WeakRef<EventBus.TimerEventListener>(listener);
            this.filter = filter;
        }

        private EventBus getDispatcher() {
            return EventBus.this;
        }

        /**
         * Two refs are equal only when both belong to the same EventBus, have equal or both-null
         * filters, and WeakRef.equals finds the same or an equal referent.
         */
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null) return false;
            if(!(obj instanceof ListenerRef)) return false;

            ListenerRef other = (ListenerRef)obj;
            if(!this.getDispatcher().equals(other.getDispatcher())) return false;

            if (this.filter == null) {
                if(other.filter != null) return false;
            } else if(!this.filter.equals(other.filter)) return false;

            if(this.listener == null) {
                if(other.listener != null) return false;
            } else
            if(!this.listener.equals(other.listener)) return false;
            return true;
        }
    }
}
