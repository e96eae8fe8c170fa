/*
 * Shows a list of service tiles, each with a name and a background drawable. A tap goes through
 * openTarget, which picks a screen from the item's type string and may pass one string extra.
 * Unlike the other adapters here, it has no empty placeholder: an empty list shows no rows, and
 * every row is type 1. A null type shows a short "Coming Soon..." snackbar, an unrecognised type
 * does nothing, and a location tile that has a key but no value opens the location picker instead.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.models.ServiceItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.search.ASearch;

import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

    // data
    private final List < ServiceItem > services;
    private final Context context;

    /**
     * The context must be an Activity, because showComingSoon casts it to one to find the content
     * view.
     */
    public ServiceAdapter(List < ServiceItem > services , Context context , Context imageContext) {
        this.services = services;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so onCreateViewHolder ignores the view type.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {


        // The values are read at bind time and captured by the listener, so a tap uses the item as
        // it was when the row was last bound.
        String name = services.get(position).getName();
        Drawable background = services.get(position).getBackground();
        String type = services.get(position).getType();
        String extraKey = services.get(position).getExtraKey();
        String extraValue = services.get(position).getExtraValue();

        ((ServiceHolder) holder).nameText.setText(name);
        ((ServiceHolder) holder).container.setBackground(background);
        ((ServiceHolder) holder).container.setOnClickListener(v -> {
            openTarget(type , extraKey , extraValue);
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        RecyclerView.ViewHolder viewHolder;

        View rv_service = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_service , parent , false);
        viewHolder = new ServiceHolder(rv_service);
        return viewHolder;
    }

    /**
     * Example routes: "blood" with a null key opens ABloodRegister with no extra; "location" with
     * key "location_id" and a null value opens ASelectLocation; "search" with key "q" and a null
     * value does nothing.
     */
    private void openTarget(String type , String extraKey , String extraValue) {
        // Switching on a null String throws NullPointerException, so a null type is handled before
        // the switch.
        if (type == null) {
            showComingSoon();
            return;
        }
        Intent intent = null;
        switch (type) {
            case "search":
                intent = new Intent(context , ASearch.class);
                break;
            case "blood":
                intent = new Intent(context , ABloodRegister.class);
                break;
            case "location":
                intent = new Intent(context , ALocationPosts.class);
                break;
        }
        // Any type not matched above leaves intent null, and the tap is ignored with no feedback.
        if (intent == null) {
            return;
        }
        // An extra is added only when both the key and the value are present; a null key starts
        // the chosen screen bare.
        if (extraKey != null && extraValue != null) {
            intent.putExtra(extraKey , extraValue);
        } else if (extraKey != null) {
            // A key with no value is accepted only for "location_id"; every other key cancels the
            // tap.
            if (extraKey.equals("location_id")) {
                // no location given yet: open the location selection screen instead
                intent = new Intent(context , ASelectLocation.class);
            } else {
                return;
            }
        }
        context.startActivity(intent);
    }

    /**
     * The snackbar is anchored on the activity's content view; the cast throws ClassCastException
     * if the context is not an Activity.
     */
    private void showComingSoon() {
        // coming soon snackBar
        Snackbar sb = Snackbar.make((((Activity) context).findViewById(android.R.id.content)) , "Coming Soon..." , Snackbar.LENGTH_SHORT);
        View sbView = sb.getView();
        // Colours the snackbar's message view white.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        sb.show();
    }

    /**
     * Holds the tile's text and the container that takes the background and the click.
     */
    static class ServiceHolder extends RecyclerView.ViewHolder {
        // views
        final TextView nameText;
        final LinearLayout container;

        ServiceHolder(@NonNull View v) {
            super(v);

            container = v.findViewById(R.id.rv_services_ll);
            nameText = v.findViewById(R.id.rv_service_text);
        }
    }

}
