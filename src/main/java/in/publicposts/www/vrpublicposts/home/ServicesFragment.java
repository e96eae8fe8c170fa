/*
 * Shows a two-column grid of service tiles. When the view is created, it reads the user's assembly
 * and city ids from the first Realm row for the current user and binds a ServiceAdapter over the
 * shared tiles list. On the first onResume it appends twelve tiles and notifies the adapter; two
 * of the tiles carry the ids read earlier. The tiles and adapter outlive view recreation, and the
 * Realm instance is closed in onDestroy.
 */
package in.publicposts.www.vrpublicposts.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import app.models.LocationItem;
import app.models.ServiceItem;

import app.adapters.ServiceAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;

public class ServicesFragment extends Fragment {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ArrayList<ServiceItem> tiles;
    private ServiceAdapter adapter;
    /**
     * Keeps buildTiles to the first resume, so tiles are not appended again on later resumes.
     */
    private Boolean initialized;
    private String userId;
    /**
     * Read in initViews, before buildTiles runs, and passed into the assembly and city tiles.
     */
    private String assemblyId, cityId;
    private Realm realm;

    public ServicesFragment() {
        initialized = false;
    }

    /**
     * Maps the user's first Realm row to a LocationItem and returns the one field named by the
     * argument. It returns null for an unknown field name or no signed-in user. With no row, the
     * field is read from a default LocationItem.
     */
    private String getLocationField(String field) {
        LocationItem locationItem = new LocationItem();

        if (userId == null) return null;

        RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
        query.equalTo("userid", userId);
        PublicPostRealm locationDB = query.findFirst();

        if (locationDB != null) {
            locationItem = new LocationItem(
                    locationDB.getLink(),
                    locationDB.getStatus(),
                    locationDB.getImage(),
                    locationDB.getPostId(),
                    locationDB.getCreatedBy(),
                    locationDB.getDescription(),
                    locationDB.getUpdatedBy(),
                    locationDB.getCategory()
            );
        }

        switch (field) {
            case "city":
                return locationItem.getCity();
            case "assembly":
                return locationItem.getAssembly();
            case "location_id":
                return locationItem.getLocationId();
            case "location_name":
                return locationItem.getLocationName();
            case "parliament":
                return locationItem.getParliament();
            case "location_type":
                return locationItem.getLocationType();
            case "state":
                return locationItem.getState();
            case "country":
                return locationItem.getCountry();
            default:
                return null;
        }
    }

    /**
     * Needs an attached context, since requireContext throws otherwise. The grid order follows the
     * add calls below, not the order of creation. Tiles with a null third argument are the ones
     * labelled as coming soon.
     */
    private void buildTiles() {
        ServiceItem search = new ServiceItem("Search",
                requireContext().getDrawable(R.drawable.bg_screen_1),
                "search");

        // The assembly and city tiles pass the key "location_id" with the id read in initViews,
        // which is null when the user has no stored row.
        ServiceItem assembly = new ServiceItem(
                "My Assembly",
                requireContext().getDrawable(R.drawable.bg_screen_2),
                "location",
                "location_id",
                assemblyId);

        ServiceItem city = new ServiceItem(
                "My City",
                requireContext().getDrawable(R.drawable.bg_screen_3),
                "location",
                "location_id",
                cityId);

        ServiceItem volunteer = new ServiceItem("Blood Volunteer",
                requireContext().getDrawable(R.drawable.bg_screen_6),
                "blood");

        ServiceItem homeServices = new ServiceItem("Home Services\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.bg_screen_5),
                null);

        ServiceItem problems = new ServiceItem("Issues\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient8),
                null);

        ServiceItem jobs = new ServiceItem("Jobs\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient7),
                null);

        ServiceItem shopping = new ServiceItem("Market\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.bg_screen_4),
                null);

        ServiceItem broadCasting = new ServiceItem("Videos\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient9),
                null);

        ServiceItem chat = new ServiceItem("Chat\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient10),
                null);

        ServiceItem events = new ServiceItem("Events\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient11),
                null);

        ServiceItem nearby = new ServiceItem("Near Me\n(Coming Soon)",
                requireContext().getDrawable(R.drawable.gradient12),
                null);

        tiles.add(search);
        tiles.add(assembly);
        tiles.add(city);
        tiles.add(volunteer);
        tiles.add(homeServices);
        tiles.add(shopping);
        tiles.add(chat);
        tiles.add(problems);
        tiles.add(jobs);
        tiles.add(events);
        tiles.add(broadCasting);
        tiles.add(nearby);

        // One notify after all twelve adds redraws the grid once.
        adapter.notifyDataSetChanged();
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.f_services_rv);
        // The tiles and the adapter are kept when the view is made again on this instance; each
        // new list view gets a layout manager of its own and the adapter.
        if (tiles == null) tiles = new ArrayList<>();
        userId = FirebaseAuth.getInstance().getUid();

        // DATABASE
        realm = Realm.getDefaultInstance();

        // GET ASSEMBLY
        assemblyId = getLocationField("assembly");

        // GET CITY
        cityId = getLocationField("city");

        // The adapter is created once, and only while getActivity() is non-null.
        if (getActivity() != null) {
            // The adapter is reused when present; each new RecyclerView gets its own
            // GridLayoutManager.
            if (adapter == null) adapter = new ServiceAdapter(tiles, getActivity(), getActivity().getApplicationContext());
            layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        View rootView = inflater.inflate(R.layout.f_services, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once per instance, after initViews has filled assemblyId and cityId.
        if (!initialized) {
            buildTiles();
            initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.removeAllChangeListeners();
        realm.close();
    }
}
