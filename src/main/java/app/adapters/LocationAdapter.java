/*
 * Lists locations to choose from, showing each one's name and type, and reports the tapped one to
 * a LocationSelectListener given by the caller. An empty list becomes one empty-state row of view
 * type 0. Otherwise each location gets a row of type 1. Only the name text takes taps, and the
 * listener receives the location's id, name, type and district id.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.LocationItem;

import in.publicposts.www.vrpublicposts.R;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<LocationItem> locations;
    private final LocationSelectListener listener;

    public LocationAdapter(List<LocationItem> locations, LocationSelectListener listener) {
        this.locations = locations;
        this.listener = listener;
    }

    /**
     * Reports one row for an empty list, so the empty-state layout is shown.
     */
    @Override
    public int getItemCount() {
        if (locations.size() == 0) {
            return 1; // When locations are empty, return the empty rv
        }else {
            return locations.size();
        }
    }

    /**
     * The type depends only on whether the list is empty: 0 means the empty-state row, and 1 means
     * location rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (locations.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Type 0 rows have nothing to bind and fall through the switch.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                final LocationItem location = locations.get(position);
                // A null item leaves the row's texts as they are, and its tap does nothing.
                if (location != null) {
                    ((LocationHolder) viewHolder).nameText.setText(location.getName());
                    ((LocationHolder) viewHolder).typeText.setText(location.getType());
                }
                ((LocationHolder) viewHolder).nameText.setOnClickListener(v -> {
                    if (location != null) {
                    // Arguments are passed in the order id, name, type, district id, to match the
                    // listener's parameters.
                    listener.onLocationSelected(location.getId(), location.getName(), location.getType(), location.getDistrictId());}
                });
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
                    .inflate(R.layout.rv_b_select_location, parent, false);
            holder = new LocationHolder(view);
        }
        return holder;
    }

    static class LocationHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView typeText;
        LocationHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.rv_b_select_location_name);
            typeText = v.findViewById(R.id.rv_bottom_select_location_type);
        }
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View v) {super(v);}
    }

    /**
     * Callback implemented by the screen that hosts the list. It is called on the main thread from
     * the row's click handler.
     */
    public interface LocationSelectListener{
        void onLocationSelected(final String id, final String locName, final String type, final String districtId);
    }
}
