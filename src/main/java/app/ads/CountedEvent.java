package app.ads;

/**
 * One event name with how many times it is stored.
 */
public class CountedEvent {
    private final String event;
    private final String count;

    public CountedEvent(String event, String count) {
        this.event = event;
        this.count = count;
    }

    public String getEvent() {
        return event;
    }

    public String getCount() {
        return count;
    }
}
