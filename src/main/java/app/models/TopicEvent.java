/*
 * Carries a type string and one value over EventBus. All the value getters return the same string,
 * so a receiver must check getType before treating the value as an id or a query.
 */
package app.models;

/**
 * EventBus event. The type says what the value is: "topic" (a topic id), "location" (a location
 * id) or "search" (the typed query). getAction is the type; getId, getQuery and getTopic are the
 * value.
 */
public class TopicEvent {

    private String type;
    private String value;

    public TopicEvent(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return type;
    }

    public String getId() {
        return value;
    }

    public String getQuery() {
        return value;
    }

    public String getTopic() {
        return value;
    }
}
