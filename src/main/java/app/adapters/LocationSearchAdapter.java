/*
 * Lists location search results by name and type. Tapping a row opens ALocationPosts with the
 * location id under "location_id". An empty list is shown as one placeholder row of view type 0,
 * inflated from rv_users_empty. Item count, view type and holder creation all depend on the list
 * size, so list lookups in onBindViewHolder only happen when items exist.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.models.LocationItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;

import java.util.ArrayList;
import java.util.List;

public class LocationSearchAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

  private final List < LocationItem > locations;
  private final Context context;

  /**
   * Keeps the caller's list reference, so the caller must call a notify method after changing it
   * for the rows to update.
   */
  public LocationSearchAdapter(ArrayList < LocationItem > locations , Context context) {
    this.locations = locations;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    // 0 locations gives 1 position for the placeholder; 5 gives 5.
    if (locations.size() == 0) {
      return 1;
    }
    return locations.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (locations.size() == 0) {
      return 0;
    }
    return 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
    // Placeholder rows carry no data, so nothing is bound for them.
    if (holder.getItemViewType() == 1) {
      final LocationItem locationItem = locations.get(position);
      ((LocationHolder) holder).nameText.setText(locationItem.getName());
      ((LocationHolder) holder).typeText.setText(locationItem.getType());

      ((LocationHolder) holder).container.setOnClickListener(view -> {
        // go to location posts activity
        String locId = locationItem.getId();
        // A row whose item has no id stays clickable but does nothing.
        if (locId != null) {
          Intent intent = new Intent(context , ALocationPosts.class);
          intent.putExtra("location_id" , locId);
          context.startActivity(intent);
        }
      });
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
    RecyclerView.ViewHolder viewHolder;

    // Type 0 comes only from an empty list and gets the shared empty-row layout.
    if (viewType == 0) {
      View details_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty , parent , false);
      viewHolder = new EmptyHolder(details_row);
    } else {
      View rv_users_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_select_location , parent , false);
      viewHolder = new LocationHolder(rv_users_row);
    }

    return viewHolder;
  }

  static class EmptyHolder extends RecyclerView.ViewHolder {

    EmptyHolder(@NonNull View view) {
      super(view);
    }
  }

  /**
   * Holds the row's container, name and type views, looked up once when the row is inflated.
   */
  static class LocationHolder extends RecyclerView.ViewHolder {

    final RelativeLayout container;
    final TextView nameText;
    final TextView typeText;

    LocationHolder(@NonNull View v) {
      super(v);


      container = v.findViewById(R.id.rv_select_location_rl);
      nameText = v.findViewById(R.id.rv_select_location_name);
      typeText = v.findViewById(R.id.rv_select_location_type);
    }
  }

}
