/*
 * Pairs a row's view type with its payload, stored as Object so one list can carry payloads of
 * different kinds.
 */
package app.models;

/**
 * One row of a feed list: the view type and its payload (a Post or a Topic). The public field post
 * and getItem() hold the same payload.
 */
public class FeedItem {

    private int viewType;
    public Object post;

    public FeedItem(int viewType, Object item) {
        this.viewType = viewType;
        this.post = item;
    }

    public Object getItem() {
        return post;
    }
}
