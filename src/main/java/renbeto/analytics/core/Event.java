package renbeto.analytics.core;

import java.util.Map;

/** An app's event, posted through SqsReporter.postEvent: a name and its string values. */
public class Event {

    private final String name;
    private final Map<String, String> values;

    public Event(String name, Map<String, String> values) {
        this.name = name;
        this.values = values;
    }
}
