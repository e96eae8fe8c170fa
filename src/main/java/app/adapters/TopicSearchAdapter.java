/*
 * Lists topic search results. Each FeedItem in the list wraps a Topic, and the row shows the topic
 * name, hidden when the topic has none. A tap opens ATopicPosts with the topic id under "topicId".
 * An empty list shows one placeholder row of type 0, and only type 1 rows are bound.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.models.FeedItem;
import app.models.Topic;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;

import java.util.List;

public class TopicSearchAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

  // data
  private final List < FeedItem > topics;
  private final Context context;

  /**
   * Keeps the caller's list reference; changes to it need a notify call before the rows update.
   */
  public TopicSearchAdapter(List < FeedItem > topics , Context context) {
    this.topics = topics;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    // 0 topics gives 1 position for the placeholder; 6 gives 6.
    if (topics.size() == 0) {
      return 1;
    }
    return topics.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (topics.size() == 0) {
      return 0;
    }
    return 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
    if (holder.getItemViewType() == 1) {
      // The cast assumes every FeedItem passed here holds a Topic; any other item type throws
      // ClassCastException at bind time.
      Topic topic = (Topic) topics.get(position).getItem();
      bindTopicName(topic , holder);
      setTopicClick(topic , holder);

    }
  }

  /**
   * Visibility is set in both branches because holders are recycled: a row hidden for a topic with
   * no name must be shown again for the next topic.
   */
  private void bindTopicName(Topic topic , RecyclerView.ViewHolder holder) {
    String name = topic.getName();
    if (name != null) {
      ((TopicHolder) holder).nameText.setText(name);
      ((TopicHolder) holder).nameText.setVisibility(View.VISIBLE);
    } else {
      ((TopicHolder) holder).nameText.setVisibility(View.GONE);
    }
  }

  /**
   * A new listener replaces the previous one on each bind; a topic with a null id makes the tap do
   * nothing.
   */
  private void setTopicClick(Topic topic , RecyclerView.ViewHolder holder) {
    ((TopicHolder) holder).container.setOnClickListener(v -> {
      String topicId = topic.getId();
      if (topicId != null) {
        Intent i = new Intent(context , ATopicPosts.class);
        i.putExtra("topicId" , topicId);
        context.startActivity(i);
      }
    });
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
    RecyclerView.ViewHolder viewHolder;
    // Type 0 comes only from an empty list and uses the shared empty-row layout.
    if (viewType == 0) {
      View details_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty , parent , false);
      viewHolder = new EmptyHolder(details_row);
    } else {
      View rv_search_topics = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_search_topics , parent , false);
      viewHolder = new TopicHolder(rv_search_topics);
    }

    return viewHolder;
  }

  static class EmptyHolder extends RecyclerView.ViewHolder {

    EmptyHolder(@NonNull View view) {
      super(view);
    }
  }

  /**
   * Holds the name view and the clickable container, looked up once per inflated row.
   */
  static class TopicHolder extends RecyclerView.ViewHolder {

    // views
    final TextView nameText;
    final LinearLayout container;

    TopicHolder(@NonNull View view) {
      super(view);

      nameText = view.findViewById(R.id.rv_search_topics_name);
      container = view.findViewById(R.id.rv_search_topics_ll);
    }
  }

}
