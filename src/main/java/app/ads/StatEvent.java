package app.ads;

/**
 * One row of the events table.
 */
public class StatEvent {
    private final long id;
    private final String event;
    private final long timestamp;
    private final String adUnit;
    private final String cdoVersion;

    public StatEvent(long id, String event, long timestamp, String adUnit, String cdoVersion) {
        this.id = id;
        this.event = event;
        this.timestamp = timestamp;
        this.adUnit = adUnit;
        this.cdoVersion = cdoVersion;
    }

    public long getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getCdoVersion() {
        return cdoVersion;
    }

    @Override
    public String toString() {
        return "StatEvent{id=" + id + ", event=" + event + ", timestamp=" + timestamp
                + ", adUnit=" + adUnit + ", cdoVersion=" + cdoVersion + "}";
    }
}
