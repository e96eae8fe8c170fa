/*
 * Lists topics by name and reports the tapped one to a TopicSelectListener given by the caller. An
 * empty list becomes one empty-state row of view type 0. Otherwise each topic gets a type-1 row
 * whose whole layout takes taps.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.Topic;

import in.publicposts.www.vrpublicposts.R;

import java.util.List;

public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Topic> topics;
    private final TopicSelectListener listener;

    public TopicAdapter(final List<Topic> topics, final TopicSelectListener listener) {
        this.topics = topics;
        this.listener = listener;
    }

    /**
     * Reports one row for an empty list, so the empty-state layout appears.
     */
    @Override
    public int getItemCount() {
        if (topics.size() == 0) {
            return 1; // When topics are empty, return the empty rv
        }else {
            return topics.size();
        }
    }

    /**
     * The type depends only on whether the list is empty, and onCreateViewHolder chooses the
     * layout from it.
     */
    @Override
    public int getItemViewType(int position) {
        if (topics.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Type 0 rows have nothing to bind.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                final Topic topic = topics.get(position);
                // Null topics get neither text nor a click handler here.
                if (topic != null) {
                    ((TopicHolder) viewHolder).nameText.setText(topic.getName());
                    ((TopicHolder) viewHolder).itemLayout.setOnClickListener(v -> {
                        // The name is passed before the id, matching onTopicSelected's parameter
                        // order.
                        listener.onTopicSelected(topic.getName(), topic.getId());
                    });
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder   holder;
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_b_select_topic, parent, false);
            holder = new TopicHolder(view);
        }
        return holder;
    }

    static class TopicHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final RelativeLayout itemLayout;
        TopicHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.rv_b_select_topic_name);
            itemLayout = v.findViewById(R.id.rv_bottom_select_topic_rl);
        }
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View v) {super(v);}
    }

    /**
     * Callback implemented by the host screen. It receives the chosen topic's name and id.
     */
    public interface TopicSelectListener{
        void onTopicSelected(final String topicName, final String topicId);
    }
}
