/*
 * Hosts the home screen: a ViewPager of four list tabs with a TabLayout and a new-post button.
 * onCreateView inflates the layout, finds the views, opens a Realm and reads the intent's start
 * tab, then reads the user's cached assembly and city names from Realm. onResume builds the pager
 * adapter and the tab titles once per view, guarded by pagesInitialized, which onDestroyView
 * resets. The new-post button asks for storage read permission with request code 333, then opens
 * ANewPost when it is granted or shows a snackbar when it is refused. The Realm stays open until
 * onDestroy closes it.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.SectionsPagerAdapter;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Objects;

public class HomeMainFragment extends Fragment {

    /**
     * Inflated in onCreateView; the tab listener searches it for each page's RecyclerView.
     */
    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Used by loadUserLocation and closed in onDestroy.
     */
    private Realm realm;
    private String assembly;
    private String userId;
    private String city;
    /**
     * Starts false and is only ever assigned true or false, so the ! test in onResume never
     * unboxes a null.
     */
    private Boolean pagesInitialized = false;
    private ImageView newPostButton;
    /**
     * The intent extra currentItem; it is null when absent, and setupTabs then opens tab 1.
     */
    private String initialTab = null;

    /**
     * 333 must match the case in onRequestPermissionsResult.
     */
    private void onNewPostClicked() {
        // getActivity is null while the fragment is detached, and the tap then does nothing.
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                // The fragment's own requestPermissions is used so the answer comes back to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                        333);
            } else {
                openNewPost();
            }
        }
    }

    /**
     * Cached assembly and city are used as the titles of tabs 2 and 3. They stay null when there
     * is no user or no cached row, and the default titles are used then.
     */
    private void loadUserLocation() {

        if (userId == null) {
            return;
        }

        // Matches on the userid field. findFirst returns null when no row matches, which leaves
        // assembly and city untouched.
        RealmQuery realmQuery =  realm.where(PublicPostRealm.class);
        realmQuery.equalTo("userid", userId);

        PublicPostRealm publicPostRealm = (PublicPostRealm) realmQuery.findFirst();

        if (publicPostRealm != null) {
            assembly = publicPostRealm.getAssemblyName();
            city = publicPostRealm.getCityName();
        }

    }

    private void initViews() {

        viewPager = rootView.findViewById(R.id.f_home_main_vp);
        // With four pages, a limit of 4 keeps every page created. The tab listener below finds
        // each page's list by id under rootView.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = rootView.findViewById(R.id.f_home_main_tab_layout);
        newPostButton = rootView.findViewById(R.id.f_home_new_post);

        // getUid is null when nobody is signed in, and loadUserLocation then skips the Realm
        // lookup.
        userId = FirebaseAuth.getInstance().getUid();

        // Must be opened before loadUserLocation runs, because that method queries this instance.
        realm = Realm.getDefaultInstance();

        if (getActivity() != null) {
            // Read from the hosting activity's intent, so every view created while that activity
            // lives starts on the same tab.
            initialTab = getActivity().getIntent().getStringExtra("currentItem");
        }

        newPostButton.setOnClickListener(v -> onNewPostClicked());

    }

    private void openNewPost() {

        if (getActivity() != null) {
            startActivity(new Intent(getActivity(), ANewPost.class));
        }

    }

    private void selectInitialTab() {

        // initialTab must not be null here, because switching on a null string throws. setupTabs
        // checks for null first. Unknown values open tab 1.
        switch (initialTab) {

            // Each case passes false so the pager jumps straight to the page without the slide
            // animation; for example, city opens position 3, the CityPostsFragment page.
            case "publicStars":
                viewPager.setCurrentItem(0, false);
                break;

            case "assembly":
                viewPager.setCurrentItem(2, false);
                break;

            case "city":
                viewPager.setCurrentItem(3, false);
                break;

            default:
                viewPager.setCurrentItem(1, false);
                break;
        }

    }

    private void setupTabs() {

        if (getActivity() != null) {

            // Uses the child fragment manager, so the four pages are children of this fragment
            // rather than of the activity.
            SectionsPagerAdapter sectionsPagerAdapter =
                    new SectionsPagerAdapter(getChildFragmentManager());

            // The order added here defines positions 0 to 3. selectInitialTab, the tab titles and
            // the tab listener all rely on these positions.
            sectionsPagerAdapter.addFragment(new TopUsersFragment());
            sectionsPagerAdapter.addFragment(new HomeFragment());
            sectionsPagerAdapter.addFragment(new MyAssemblyFragment());
            sectionsPagerAdapter.addFragment(new CityPostsFragment());

            // ViewPager Set Adapter
            viewPager.setAdapter(sectionsPagerAdapter);
            // setupWithViewPager rebuilds the tabs from the adapter, one per page, so the titles
            // are set after it. With four pages getTabAt returns a tab for positions 0 to 3, and
            // requireNonNull makes a missing tab fail at once.
            tabLayout.setupWithViewPager(viewPager);

            // The start tab is chosen before the tab listener is added below.
            if (initialTab != null) {
                selectInitialTab();
            } else {
                viewPager.setCurrentItem(1, false);
            }

            //Tabs Names
            Objects.requireNonNull(tabLayout.getTabAt(0)).setText("Public Stars");
            Objects.requireNonNull(tabLayout.getTabAt(1)).setText("For You");
            // A cached name replaces the default title; a user whose cached row has an assembly
            // name sees that name on tab 2.
            if (assembly == null) {
                Objects.requireNonNull(tabLayout.getTabAt(2)).setText("Assembly");
            } else {
                Objects.requireNonNull(tabLayout.getTabAt(2)).setText(assembly);
            }

            if (city == null) {
                Objects.requireNonNull(tabLayout.getTabAt(3)).setText("City");
            } else {
                Objects.requireNonNull(tabLayout.getTabAt(3)).setText(city);
            }

            // onTabReselected runs only when the tab that is already selected is tapped again.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                    // scroll the tab's list back to the top

                    if (tab.getPosition() == 0) {

                        // Each id belongs to one page's layout, so a lookup under rootView finds
                        // that page's list.
                        RecyclerView recyclerView = rootView.findViewById(R.id.f_top_users_rv);
                        recyclerView.scrollToPosition(0);

                    } else if (tab.getPosition() == 1) {

                        RecyclerView recyclerView = rootView.findViewById(R.id.f_home_rv);
                        recyclerView.scrollToPosition(0);

                    } else if (tab.getPosition() == 2) {

                        RecyclerView recyclerView = rootView.findViewById(R.id.f_my_assembly_rv);
                        recyclerView.scrollToPosition(0);

                    } else if (tab.getPosition() == 3) {

                        RecyclerView recyclerView = rootView.findViewById(R.id.f_my_city_rv);
                        recyclerView.scrollToPosition(0);

                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // The new post button is hidden only on tab 0, Public Stars.
                    if (tab.getPosition() == 0) {

                        newPostButton.setVisibility(View.GONE);

                    } else if (tab.getPosition() == 1 || tab.getPosition() == 2 || tab.getPosition() == 3) {

                        newPostButton.setVisibility(View.VISIBLE);
                    }

                }
            });

        }
    }

    /**
     * Anchors on the activity's content view. R.id.snackbar_text is the message TextView inside
     * the Material snackbar, which is turned white here.
     */
    private void showPermissionSnackbar() {

        if (getActivity() == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                "Enable Permission for read your Storage...",
                Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 333 is handled. An empty grantResults, as when the request is cancelled,
        // counts as refused and shows the snackbar.
        switch (requestCode) {
            case 333: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openNewPost();
                }else {
                    showPermissionSnackbar();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tabs and adapter are built only once for each view of this fragment. By then
        // loadUserLocation has run in onCreateView, so the cached titles are available.
        if (!pagesInitialized) {

            setupTabs();
            pagesInitialized = true;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.f_home_main, container, false);

        // initViews must run first, because it sets userId and realm, which loadUserLocation
        // reads.
        initViews();

        loadUserLocation();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A view made again on this fragment has a new pager, which onResume sets up again.
        pagesInitialized = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the Realm instance opened in initViews.
        realm.removeAllChangeListeners();
        // Change listeners are removed before the instance is closed.
        realm.close();

    }

}
