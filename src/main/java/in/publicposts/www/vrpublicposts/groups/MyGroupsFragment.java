/*
 * Shows the groups the signed-in user belongs to in a swipe-to-refresh list, with shortcuts to
 * create a group or search for one. Group ids are read from the user's "groups" subcollection: 15
 * on the first load, then 10 at a time as the list nears its end. Each id is then fetched from the
 * top-level "groups" collection and appended to the adapter's list. The loading flag, the groupIds
 * cursor and refreshCount are shared by the load, page and refresh paths. onCreateView builds the
 * views before listeners attach, and onResume starts the first load once.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.adapters.GroupListAdapter;

import app.models.GroupItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.search.ASearch;

import java.util.ArrayList;
import java.util.List;

public class MyGroupsFragment extends Fragment {

    private View rootView;
    private TextView createGroupButton, joinGroupButton;
    private RecyclerView recyclerView;
    /**
     * Holds only the ids of the latest page, not every loaded id; its last element is the cursor
     * that loadNextPage sends to the next query.
     */
    private ArrayList<String> groupIds;
    /**
     * Backing list of the adapter. Items are appended as each group read succeeds, so their order
     * follows reply arrival, not id order.
     */
    private ArrayList<GroupItem> groupList;
    private GroupListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private String userId = null;
    private FirebaseFirestore firestore;
    /**
     * loading blocks scroll paging and makes refreshGroups bail out while an id query is pending;
     * initialLoadDone limits onResume to a single automatic load per instance.
     */
    private Boolean loading = false, initialLoadDone = false;
    /** Counts refreshes, so group reads started before the latest refresh add nothing. */
    private int refreshCount = 0;

    //Dialog when user have no Groups
    private void showNoGroupsDialog() {
        if (getActivity() == null) return;
        try {
            final AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);
            mDialog.setTitle("You are not in any Groups...");
            mDialog.setPositiveButton("Join Now", null);
            mDialog.setNegativeButton("Create", null);
            // The buttons are read after show() because AlertDialog creates them only when the
            // dialog is shown.
            final AlertDialog dialog = mDialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(requireContext().getColor(R.color.blue));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(requireContext().getColor(R.color.green));
            dialog.setCanceledOnTouchOutside(false);

            final Button joinButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button createButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            joinButton.setTextSize(16);
            createButton.setTextSize(16);

            //Join Now Button
            joinButton.setOnClickListener(view -> {
                dialog.dismiss();
                openSearchGroups();
            });

            //Create Button
            createButton.setOnClickListener(view -> {
                dialog.dismiss();
                openCreateGroup();
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Issues one document read per id, all in parallel. loading and the spinner are cleared as
     * soon as the reads are issued, not when they return.
     */
    private void loadGroups(List<String> groups) {
        if(groups.isEmpty()){
            // No Groups
        }else {
            // Snapshot of the refresh count at issue time. If a refresh moves refreshCount from 1
            // to 2, replies to reads issued under 1 are dropped instead of landing in the cleared
            // list.
            final int refresh = refreshCount;
            for (int i = 0; i < groups.size(); i++) {
                firestore.collection("groups")
                        .document(groups.get(i))
                        .get()
                        .addOnSuccessListener(document -> {
                            if (refresh != refreshCount) return;
                            // Ids whose group document no longer exists are skipped without
                            // notice. Missing fields reach GroupItem as null.
                            if(document.exists()){
                                GroupItem model = new GroupItem(document.getString("groupname"),
                                        document.getString("grouppp"),
                                        document.getString("groupid"));
                                groupList.add(model);
                                adapter.notifyDataSetChanged();
                            }
                });
            }
        }
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    //Open Create Group Page
    private void openCreateGroup() {
        if (getActivity() == null) return;
        startActivity(new Intent(getActivity(), ACreateGroup.class));
    }

    //Load All Users Groups 1st time Page
    private void loadUserGroups() {
        loading = true;
        // getUid() is null when no user is signed in; then nothing is queried and the flags are
        // simply reset.
        if(userId != null) {
            firestore.collection("users")
                    .document(userId)
                    .collection("groups")
                    .limit(15L)
                    .get()
                    .addOnSuccessListener(documents -> {
                        if (!documents.isEmpty()) {
                            for (DocumentSnapshot d : documents.getDocuments()) {
                                String id = d.getString("groupid");
                                if(id != null)
                                    groupIds.add(id);
                            }
                            // groupIds is passed itself and kept after the reads, so its last id
                            // becomes the paging cursor.
                            loadGroups(groupIds);
                            swipeRefresh.setRefreshing(false);
                        } else {
                            //No New groups...Show Dialog and close
                            swipeRefresh.setRefreshing(false);
                            loading = false;
                            showNoGroupsDialog();
                        }
                    })
                    .addOnFailureListener(e -> {
                        swipeRefresh.setRefreshing(false);
                        loading = false;
                        // On failure groupIds stays empty, so scroll paging stays off until the
                        // next refresh.
                        showSnackbar(e.getLocalizedMessage());
                    });
        }else {
            swipeRefresh.setRefreshing(false);
            loading = false;
        }
    }

    //Load All Users Groups after a certain position
    private void loadGroupsAfter(String gid) {
        // Clearing first means an empty next page leaves groupIds empty. The scroll listener's
        // non-empty check then stops further paging until a refresh.
        groupIds.clear();
        loading = true;
        if(gid != null && userId != null) {
            firestore.collection("users")
                    .document(userId)
                    .collection("groups")
                    .whereGreaterThan("groupid", gid)
                    .limit(10L)
                    .get()
                    .addOnSuccessListener(documents -> {
                        if (!documents.isEmpty()) {
                            for (DocumentSnapshot d : documents.getDocuments()) {
                                String id = d.getString("groupid");
                                if(id != null)
                                    groupIds.add(id);
                            }
                            loadGroups(groupIds);
                        } else {
                            //No more groups
                            loading = false;
                        }
                    }).addOnFailureListener(e -> {
                        // The cursor is put back so that the next scroll asks for this page again.
                        groupIds.add(gid);
                        // Without this the list would stay empty after a failed page and paging
                        // would stop.
                        loading = false;
                    });
        }else {
            loading = false;
        }
    }

    //Load Next page
    private void loadNextPage() {
        // Offline scrolls do nothing; loading stays false, so a later scroll retries.
        if(!isNetworkAvailable()) return;
        // groupIds must be non-empty; the scroll listener checks this before calling.
        loadGroupsAfter(groupIds.get(groupIds.size() -1));
    }

    //Open Search Groups Page
    private void openSearchGroups() {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ASearch.class);
        intent.putExtra("searchType", "group");
        startActivity(intent);
    }

    //Check If Network is Connected or not
    private boolean isNetworkAvailable() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Only connected WIFI or MOBILE entries count, so other link types yield false.
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected()) haveConnectedWifi = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected()) haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    //Initialize
    private void initViews() {
        userId = FirebaseAuth.getInstance().getUid();
        firestore = FirebaseFirestore.getInstance();
        LinearLayout chipsHolder = rootView.findViewById(R.id.f_my_groups_chips);
        recyclerView = rootView.findViewById(R.id.f_my_groups_rv);
        createGroupButton = rootView.findViewById(R.id.f_my_groups_create);
        joinGroupButton = rootView.findViewById(R.id.f_my_groups_join);
        // Both lists are made once; the adapter holds groupList when the view is made again.
        if (groupIds == null) groupIds = new ArrayList<>();
        if (groupList == null) groupList = new ArrayList<>();
        swipeRefresh = rootView.findViewById(R.id.f_my_groups_srl);

        //Initialise Recycler view and Adapter
        if (getActivity() != null) {
            // A new layout manager is made for each view; the scroll listener reads this field for
            // counts and positions.
            layoutManager = new LinearLayoutManager(getActivity());
            if (adapter == null) {
                adapter = new GroupListAdapter(groupList, getActivity(), getActivity().getApplicationContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
            // A view made again on this instance gets the kept adapter and its own layout manager.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    //SetOnClickListener on button & views
    private void setListeners() {
        //Refresh Page
        swipeRefresh.setOnRefreshListener(() -> {
            if (isNetworkAvailable())
                refreshGroups();
            else {
                showSnackbar("Internet Unavailable");
                swipeRefresh.setRefreshing(false);
            }
        });

        createGroupButton.setOnClickListener(view -> {
            openCreateGroup();
        });

        //Join Group
        joinGroupButton.setOnClickListener(view -> openSearchGroups());
    }

    //Scroll Listener
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();
                int topPosition = layoutManager.findLastVisibleItemPosition();

                // Loads ahead once the end is within 10 rows. For example, 25 items with the last
                // visible position at 15 gives 25 <= 25, which triggers a load.
                if (!loading && (totalItemCount <= (topPosition + 10))) {
                    try {
                        // The empty check also guards loadNextPage's get(size - 1). Any exception
                        // from paging is discarded.
                        if(!groupIds.isEmpty() && userId != null)
                            loadNextPage();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    //Refresh the whole page
    private void refreshGroups(){
        groupIds.clear();
        groupList.clear();
        // Bumping the count invalidates every group read still pending, so replies from before the
        // refresh cannot repopulate the list.
        refreshCount++;
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        // Both lists were just cleared, so this reduces to a signed-in user with no id query
        // pending; a refresh during a load only shows the message.
        if(groupIds.isEmpty() && groupList.isEmpty() && userId != null && !loading)
            loadUserGroups();
        else {
            showSnackbar("Please try again later...");
            swipeRefresh.setRefreshing(false);
        }
    }

    //ShowSnackBar
    private void showSnackbar(final String message) {
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
            View sbView = snackbar.getView();
            ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list kept from an earlier view is not reloaded when the fragment resumes.
        if (!initialLoadDone && groupList.isEmpty()) {
            refreshGroups();
            initialLoadDone = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before initViews, which looks up every child view on
        // rootView.
        rootView = inflater.inflate(R.layout.f_my_groups, container, false);
        initViews();
        // Must follow initViews, because the listeners attach to views that it assigns.
        setListeners();
        setupScrollListener();
        return rootView;
    }

}
