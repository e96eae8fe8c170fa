/*
 * Shows the signed-in user's account screen. onCreateView inflates the layout, binds the views and
 * wires the click handlers, and each onResume then refreshes the location label from the local
 * Realm store and the name, picture, about text and counts from the user's Firestore document. The
 * user id read in bindViews is used by both loads and by the follower and following handlers, so
 * bindViews must run before setListeners and before any load. Most handlers start another screen.
 * The invite row builds a share dialog from the apps the package manager returns for a plain-text
 * send, and the rate and pro rows open store pages through a chooser.
 */
package in.publicposts.www.vrpublicposts.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.more.AImageView;
import in.publicposts.www.vrpublicposts.more.NumberFormatter;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.settings.AFeedback;
import in.publicposts.www.vrpublicposts.settings.ASettings;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

public class MyAccountFragment extends Fragment {

    private ImageView profileImage;
    private TextView displayNameText, editProfileText, postsCountText, locationText, locationNameText,
            bloodVolunteerText, aboutText, followersCountText, followingCountText, settingsText, rateUsText,
            feedbackText, inviteText, proText;
    private LinearLayout postsLayout, followersLayout, followingLayout;
    /**
     * These stay null until the first successful profile read. openProfileImage reads
     * profilePicUrl and displayName, so a tap on the picture before then does nothing. userId is
     * null when no user is signed in.
     */
    private String userId, displayName, profilePicUrl, about;

    /**
     * Reloads location and profile on every onResume, so values edited on other screens show up
     * without rebuilding the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * Besides finding the views, this captures the current user's id once per view creation. The
     * Realm lookup, the Firestore read and the follower and following handlers each check it for
     * null before using it.
     */
    private void bindViews(View view) {
        profileImage = view.findViewById(R.id.f_my_account_pp);
        displayNameText = view.findViewById(R.id.f_my_account_displayname);
        editProfileText = view.findViewById(R.id.f_my_account_edit_profile);
        locationNameText = view.findViewById(R.id.f_my_account_location_text);
        aboutText = view.findViewById(R.id.f_my_account_about_text);
        bloodVolunteerText = view.findViewById(R.id.f_my_account_blood_volunteer);
        postsLayout = view.findViewById(R.id.f_my_account_posts_ll);
        followersLayout = view.findViewById(R.id.f_my_account_followers_ll);
        followingLayout = view.findViewById(R.id.f_my_account_following_ll);
        postsCountText = view.findViewById(R.id.f_my_account_posts_count);
        followingCountText = view.findViewById(R.id.f_my_account_following_count);
        followersCountText = view.findViewById(R.id.f_my_account_followers_count);
        locationText = view.findViewById(R.id.f_my_account_location);
        settingsText = view.findViewById(R.id.f_my_account_settings);
        rateUsText = view.findViewById(R.id.f_my_account_rate_us);
        inviteText = view.findViewById(R.id.f_my_account_invite);
        feedbackText = view.findViewById(R.id.f_my_account_feedback);
        proText = view.findViewById(R.id.f_my_account_pro);
        userId = FirebaseAuth.getInstance().getUid();
    }

    /**
     * The location read finishes on the calling thread, while the profile read returns later
     * through a callback. The counts can therefore change after the location label is already set.
     */
    private void loadData() {
        loadLocalLocation();
        loadUserProfile();
    }

    /**
     * Opens the default Realm instance, takes the first stored post whose userid field matches the
     * current user, and shows its location name. The instance is closed after the lookup whether
     * or not userId is set.
     */
    private void loadLocalLocation() {
        final io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        if (userId != null) {
            RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
            query.equalTo("userid", userId);
            // Only the first match is used. With no stored post for this user, or a null location
            // name, the label keeps its previous text.
            PublicPostRealm publicPostRealm = query.findFirst();
            if (publicPostRealm != null && publicPostRealm.getLocationName() != null) {
                locationNameText.setText(publicPostRealm.getLocationName());
            }
        }
        realm.close();
    }

    private void loadUserProfile() {
        // Nothing is requested without a user id or an activity, since the image load
        // inside the callback goes through getActivity().
        if (getActivity() != null && userId != null) {
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        // The user may have left the screen before the read returned.
                        if (getActivity() == null) return;
                        // Fields are read only when the document exists. Otherwise every view keeps
                        // what it showed before.
                        if (documentSnapshot.exists()) {
                            // A field missing from the document overwrites the field here with
                            // null, so a picture that has been removed makes later taps on the
                            // image do nothing.
                            displayName = documentSnapshot.getString("displayname");
                            about = documentSnapshot.getString("about");
                            profilePicUrl = documentSnapshot.getString("pp");
                            // getLong gives null for an absent field, and each count view is
                            // updated only when its value is present.
                            Long posts = documentSnapshot.getLong("posts");
                            Long following = documentSnapshot.getLong("following");
                            Long followers = documentSnapshot.getLong("followers");

                            if (profilePicUrl != null) {
                                // The application context ties this request to the app rather than
                                // to the hosting activity. centerCrop runs before circleCrop, and
                                // the placeholder shows until the image arrives.
                                Glide.with(getActivity().getApplicationContext())
                                        .load(profilePicUrl)
                                        .centerCrop()
                                        .circleCrop()
                                        .placeholder(R.drawable.ic_account_black)
                                        .into(profileImage);
                            }
                            if (displayName != null) {
                                displayNameText.setText(displayName);
                            }
                            if (about != null) {
                                aboutText.setText(about);
                            } else {
                                // Unlike the name and counts, a missing about field does not keep
                                // the old text: it falls back to a fixed string resource.
                                aboutText.setText(R.string.i_love_publicposts);
                            }
                            if (posts != null) {
                                // The Long is unboxed and then narrowed to int, so a value above
                                // Integer.MAX_VALUE would wrap. For example, 2147483648 becomes
                                // -2147483648 before formatting.
                                postsCountText.setText(NumberFormatter.formatCount((int) (long) posts));
                            }
                            if (followers != null) {
                                followersCountText.setText(NumberFormatter.formatCount((int) (long) followers));
                            }
                            if (following != null) {
                                followingCountText.setText(NumberFormatter.formatCount((int) (long) following));
                            }
                        }
                    });
        }
    }

    /**
     * Every view referenced here is assigned in bindViews, so this must run after it.
     */
    private void setListeners() {

        profileImage.setOnClickListener(view -> {
            openProfileImage();
        });
        editProfileText.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), AEditUserProfile.class));
        });
        bloodVolunteerText.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), ABloodRegister.class));
        });
        postsLayout.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), AMyPosts.class));
        });
        // The follower and following screens get the user's id under the extra key "userid". With
        // no signed-in user the tap does nothing.
        followersLayout.setOnClickListener(v -> {
            if (userId != null) {
                Intent userFollowersIntent = new Intent(getActivity(), AUserFollowers.class);
                userFollowersIntent.putExtra("userid", userId);
                startActivity(userFollowersIntent);
            }
        });
        followingLayout.setOnClickListener(v -> {
            if (userId != null) {
                Intent userFollowersIntent = new Intent(getActivity(), AUserFollowing.class);
                userFollowersIntent.putExtra("userid", userId);
                startActivity(userFollowersIntent);
            }
        });

        locationText.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ASelectLocation.class));
        });
        settingsText.setOnClickListener(v -> {
            openSettings();
        });
        inviteText.setOnClickListener(v -> {
            shareApp();
        });
        feedbackText.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AFeedback.class));
        });
        // The rate and pro rows both go through openWebsite with a fixed store page address, each
        // for a different package id.
        rateUsText.setOnClickListener(v -> {
            openWebsite("https://play.google.com/store/apps/details?id=in.publicposts.www.vrpublicposts");
        });
        proText.setOnClickListener(v -> {
            openWebsite("https://play.google.com/store/apps/details?id=in.publicposts.www.vrpublicpostspro");
        });
    }

    /**
     * The message is the invite text followed by the store link string on the next line.
     * requireContext throws if the fragment is detached, but the only caller is the invite row's
     * click handler.
     */
    private void shareApp() {
        String shareMessage = requireContext().getString(R.string.invite_friends) + "\n" +
                requireContext().getString(R.string.playStoreFullLink);
        showShareDialog(shareMessage);
    }

    /**
     * displayName can still be null here, in which case the "name" extra is put as null.
     */
    private void openProfileImage() {
        if (profilePicUrl != null && getActivity() != null) {
            Intent imageIntent = new Intent(getActivity(), AImageView.class);
            imageIntent.putExtra("url", profilePicUrl);
            imageIntent.putExtra("name", displayName);
            getActivity().startActivity(imageIntent);
        }
    }

    private void openSettings() {
        startActivity(new Intent(getActivity(), ASettings.class));
    }

    /**
     * Everything below depends on getActivity(), so a null result skips the whole dialog.
     */
    private void showShareDialog(String msg) {
        if (getActivity() == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);

        // info and infoList are built in the same order. The dialog's click handler relies on this
        // to map a tapped row back to the package of the ResolveInfo at that index.
        List<ResolveInfo> info = getActivity().getPackageManager().queryIntentActivities(share, 0);
        List<ShareTarget> infoList = new ArrayList<>();
        for (ResolveInfo resolveInfo : info) {
            ShareTarget shareTarget = new ShareTarget(
                    resolveInfo.loadLabel(getActivity().getPackageManager()).toString(),
                    resolveInfo.loadIcon(getActivity().getPackageManager()),
                    null
            );
            infoList.add(shareTarget);
        }

        // getView lets the base class inflate or reuse the rv_share row and fill its text view. It
        // then sets the label again and loads the icon drawable into the row's image view through
        // Glide.
        ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(getActivity(), R.layout.rv_share, R.id.rv_share_tv, infoList) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView name = view.findViewById(R.id.rv_share_tv);
                ImageView icon = view.findViewById(R.id.rv_share_iv);

                name.setText(infoList.get(position).getLabel());
                // When getActivity() is null only the icon load is skipped. The label is still set.
                if (getActivity() != null) {
                    Glide.with(getActivity())
                            .load(infoList.get(position).getIcon())
                            .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                            .into(icon);
                }

                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Share via");
        // The tapped index selects the ResolveInfo at the same position. Setting its package sends
        // the text straight to that app instead of going through the system chooser.
        builder.setAdapter(adapter, (dialog, item) -> {
            String packageName = info.get(item).activityInfo.packageName;
            share.setPackage(packageName);
            getActivity().startActivity(share);
        });
        builder.create().show();
    }

    /**
     * Wraps a view intent in a chooser. Before starting the chooser it checks that some activity
     * can handle the bare intent, and shows the retry snackbar if none can. When the fragment has
     * no activity, nothing is shown.
     */
    private void openWebsite(String website) {
        if (website == null) {
            showError();
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(website));
        Intent openInChooser = Intent.createChooser(i, "Open website using");
        if (getActivity() != null) {
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(openInChooser);
            } else {
                showError();
            }
        }
    }

    /**
     * The snackbar is anchored on the activity's content view, and its text is recolored to white
     * through the Material snackbar_text id.
     */
    private void showError() {
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Please Try again...", Snackbar.LENGTH_SHORT);
            TextView textView = (snackbar.getView()).findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.f_my_account, container, false);
        // Views and the user id are bound before the listeners are set. No data is loaded here:
        // onResume does that, and it follows in the lifecycle.
        bindViews(v);
        setListeners();
        return v;
    }
}
