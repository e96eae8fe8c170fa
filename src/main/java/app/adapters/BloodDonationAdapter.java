/*
 * Shows blood donors in a RecyclerView, or one empty-state row when the list holds no donors.
 * onBindViewHolder records the donor on its holder, fills the picture, name and location, and
 * wires the profile, call and share buttons. When an item lacks its picture, name or location, a
 * Firestore lookup fills it in later. Each callback first checks the holder's boundDonor, so a row
 * recycled for another donor is left alone. Values it finds are written back into the item, so
 * later binds skip the lookup. The share button builds a short dynamic link and passes the message
 * to one messaging package, or to a chooser dialog of sharing apps.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.models.BloodDonationItem;
import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.ArrayList;
import java.util.List;

public class BloodDonationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<BloodDonationItem> donors;
    /**
     * Read once when the adapter is built. It is null when no user is signed in. It decides where
     * profile clicks go and is placed in the invite link.
     */
    private final String                             currentUserId = FirebaseAuth.getInstance().getUid();
    /**
     * Used to start activities and to show the chooser dialog. appContext is used only for Glide
     * loads.
     */
    private final Context                            activityContext;
    private final Context appContext;

    public BloodDonationAdapter(List<BloodDonationItem> donors, Context activityContext,
                                Context appContext) {
        this.donors = donors;
        this.activityContext = activityContext;
        this.appContext = appContext;
    }

    /**
     * With no cached URL, the round account placeholder is shown at once. The users/{userId}
     * document is then fetched and its "pp" field read. Only success is handled, so a failed
     * fetch, a missing document or a null field all leave the placeholder showing.
     */
    private void bindProfileImage(final RecyclerView.ViewHolder viewHolder, final BloodDonationItem donor) {
        if (donor.getProfileImage() == null) {
            int placeHolder = R.drawable.ic_account_black;
            com.bumptech.glide.Glide.with(appContext).load(placeHolder).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform())
                    .into(((BloodDonationHolder) viewHolder).profileImage);
            FirebaseFirestore.getInstance().collection("users")
                    .document(donor.getUserId()).get().addOnSuccessListener(SS -> {
                        // The holder may have been rebound while the fetch was running. For
                        // example, a row scrolls from donor A to donor B, then A's reply arrives:
                        // it returns here without touching B's picture.
                        if (((BloodDonationHolder) viewHolder).boundDonor != donor) return;
                        int placeHolderLocal = R.drawable.ic_account_black;
                if (SS.exists()) { // If the user exists in the users node
                    final String profileImage = SS.getString("pp"); // Get his image, placeholder if it is null
                    if (profileImage != null) {
                        com.bumptech.glide.Glide.with(appContext).load(profileImage)
                                .apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform())
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .apply(RequestOptions.placeholderOf(placeHolderLocal))
                                .into(((BloodDonationHolder) viewHolder).profileImage); // set the bitmap
                        // Caching the URL on the item means the next bind for this donor takes the
                        // else branch below, with no network round trip.
                        donor.setProfileImage(profileImage); // Set in local
                    } else {com.bumptech.glide.Glide.with(appContext).load(placeHolderLocal)
                            .apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform())
                            .into(((BloodDonationHolder) viewHolder).profileImage);}
                } else {com.bumptech.glide.Glide.with(appContext).load(placeHolderLocal)
                        .apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform())
                        .into(((BloodDonationHolder) viewHolder).profileImage);}
            });
        }
        else {
            // The URL is already known, so it is loaded directly, with the placeholder shown until
            // Glide delivers the image.
            com.bumptech.glide.Glide.with(appContext).load(donor.getProfileImage())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                    .into(((BloodDonationHolder) viewHolder).profileImage);
        }
    }

    /**
     * A tap on the picture opens the viewer's own posts screen when the donor is the signed-in
     * user. Any other user's screen opens with the id in the "userid" extra. A donor with a null
     * id ignores taps.
     */
    private void bindProfileClick(final RecyclerView.ViewHolder viewHolder, final BloodDonationItem donor) {
        ((BloodDonationHolder) viewHolder).profileImage.setOnClickListener(v -> {
            final String userId = donor.getUserId();
            if (userId != null) {
                // If currentUserId is null, equals returns false and every tap goes to the
                // other-user screen.
                if (userId.equals(currentUserId)) // If the posts of same user
                {
                    final Intent intent = new Intent(activityContext, AMyPosts.class);
                    activityContext.startActivity(intent);
                } else {
                    final Intent intent = new Intent(activityContext, AUserPosts.class);
                    intent.putExtra("userid", userId);
                    activityContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * The listener does not depend on the donor, so every row shares the same invite.
     */
    private void bindShareButton(final RecyclerView.ViewHolder viewHolder) {
        ((BloodDonationHolder) viewHolder).shareButton.setOnClickListener(v -> shareVolunteerInvite());
    }

    /**
     * The text is cleared first, so a recycled row does not show the previous donor's name while
     * the lookup is pending. The name comes from the "username" field of users/{userId}. A missing
     * document or field stores "" on the item. Because "" still passes the isEmpty test, the next
     * bind of that donor fetches again.
     */
    private void bindName(final RecyclerView.ViewHolder viewHolder, final BloodDonationItem donor) {
        ((BloodDonationHolder) viewHolder).nameText.setText("");
        if (donor.getName() == null || donor.getName().isEmpty()) { // Name is not locally available
            // Get name from server
            FirebaseFirestore.getInstance().collection("users").document(donor.getUserId())
                    .get()
                    .addOnSuccessListener(SS -> {
                        // Same recycling guard as for the picture: a reply for a donor this row no
                        // longer shows is dropped.
                        if (((BloodDonationHolder) viewHolder).boundDonor != donor) return;
                        if (SS.exists()) { // If the user exists in the users node
                            final String name = SS.getString("username"); // Get his name
                            if (name != null) {
                                ((BloodDonationHolder) viewHolder).nameText.setText(name); // Set
                                donor.setName(name); // Set name locally
                            } else {donor.setName("");}
                        } else {donor.setName("");} // Set empty because the user doesn't exist
                    });
        } else { ((BloodDonationHolder) viewHolder).nameText.setText(donor.getName());}
    }

    /**
     * Sends plain text straight to one fixed package. resolveActivity returns null when nothing in
     * that package can handle ACTION_SEND, for example when it is not installed, and then the
     * custom chooser is shown instead.
     */
    private void shareToWhatsApp(final String text) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");
        if (intent.resolveActivity(activityContext.getPackageManager()) != null) {activityContext
                .startActivity(intent);}else {showShareChooser(text);}
    }

    /**
     * Builds its own list dialog of every activity that accepts plain-text ACTION_SEND, rather
     * than the system chooser. One row is shown per ResolveInfo, labelled and iconed from the
     * package manager.
     */
    private void showShareChooser(final String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        final List<ResolveInfo>    resInfo    = activityContext.getPackageManager().queryIntentActivities(intent, 0);
        final List<ShareTarget> shareTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resInfo) {
            // The third ShareTarget argument is passed as null, and only label and icon are read
            // back in getView.
            final ShareTarget shareTarget = new ShareTarget(resolveInfo.loadLabel(activityContext.getPackageManager()).toString(),
                                                                       resolveInfo.loadIcon(activityContext.getPackageManager()), null);
            shareTargets.add(shareTarget);
        }

        // The base ArrayAdapter inflates rv_share and fills rv_share_tv. The override then sets
        // the label itself and loads the Drawable icon into rv_share_iv through Glide.
        final ArrayAdapter<ShareTarget> arrayAdapter = new ArrayAdapter<ShareTarget>(activityContext,
                                                                                        R.layout.rv_share, R.id.rv_share_tv,
                                                                                        shareTargets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final TextView textView = view.findViewById(R.id.rv_share_tv);

                final ImageView imageView = view.findViewById(R.id.rv_share_iv);
                textView.setText(shareTargets.get(position).getLabel());
                com.bumptech.glide.Glide.with(appContext).load(shareTargets.get(position).getIcon())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(imageView);
                return view;
            }
        };
        final androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activityContext);
        alertDialog.setTitle("Share via");
        // which is the tapped row index. It indexes resInfo directly, which holds because
        // shareTargets was built from resInfo in the same order. Filtering or sorting one list
        // without the other would send the text to the wrong app.
        alertDialog.setAdapter(arrayAdapter, (dialog, which) -> {
            String packageName = resInfo.get(which).activityInfo.packageName;
            // Setting the package routes the same prepared intent to the chosen app without a
            // second chooser.
            intent.setPackage(packageName);
            activityContext.startActivity(intent);
        });
        alertDialog.create().show();
    }

    /**
     * Builds the deep link: the query carries type=blood and the sharer's id. It is wrapped in a
     * Firebase short dynamic link with an Android fallback URL, a social preview title and
     * description, and forced redirect. The link is built asynchronously. Only a successful task
     * with a non-null result leads to a share, so on failure nothing is shared.
     */
    private void shareVolunteerInvite() {
        final Uri.Builder uri = new Uri.Builder();
        uri.scheme("https").authority("www.sharedboard.example")
           .appendQueryParameter("type", "blood")
           .appendQueryParameter("userid", currentUserId);
        final com.google.firebase.dynamiclinks.DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(uri.build());
        linkBuilder.setDomainUriPrefix("https://links.sharedboard.example");
        final com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidParams =
                new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder();
        androidParams.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.sharedboard"));
        linkBuilder.setAndroidParameters(androidParams.build());
        final SocialMetaTagParameters.Builder socialParams = new SocialMetaTagParameters.Builder();
        socialParams.setTitle("Volunteer for Blood Donations");
        socialParams.setDescription("Click on this link to know more.");
        linkBuilder.setSocialMetaTagParameters(socialParams.build());
        final com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder navigationParams = new com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder();
        // Forced redirect makes the link skip the Firebase preview page and go straight to the
        // target.
        navigationParams.setForcedRedirectEnabled(true);
        linkBuilder.setNavigationInfoParameters(navigationParams.build());
        // Suffix.SHORT asks Firebase for the shortest suffix it can make, rather than an
        // unguessable one.
        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    final Uri shortLink = task.getResult().getShortLink();
                    String   shareLink;
                    String   message;
                    // With a short link the message embeds it. Otherwise the message is assembled
                    // from the invite_friends and playStoreFullLink string resources.
                    if (shortLink != null) {
                        shareLink = shortLink.toString();
                        message =
                                "Volunteer for Blood Donations on Shared Board.\n" +
                                        "Sign up now for the noble cause!\n" + shareLink;
                    } else {
                        message = "Volunteer for Blood Donations now on Shared Board\n\n" +
                                activityContext.getResources().getString(
                                        R.string.invite_friends) + '\n' +
                                activityContext
                                .getResources()
                                .getString(R.string.playStoreFullLink);
                    }
                    // May still end up in the chooser dialog if the fixed package cannot take the
                    // intent.
                    shareToWhatsApp(message);
                }
            }
        });
    }

    /**
     * Prepends "+" to the stored number, so numbers are expected without it. For example,
     * "15551234567" becomes "tel:+15551234567". ACTION_DIAL only opens the dialer pre-filled, so
     * no call permission is involved.
     */
    private void bindCallButton(final RecyclerView.ViewHolder viewHolder, final BloodDonationItem donor){
        ((BloodDonationHolder) viewHolder).callButton.setOnClickListener(v -> {
            String phone = donor.getPhone();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            phone = "+" + phone;
            intent.setData(Uri.parse("tel:" + phone));
            activityContext.startActivity(intent);
        });
    }

    /**
     * There are three cases. A missing name with a known id hides the text and queries the
     * location collection for that id. A known name is shown directly. A missing name and a
     * missing id keep the text hidden.
     */
    private void bindLocation(final RecyclerView.ViewHolder viewHolder, final BloodDonationItem donor){
        if (donor.getLocationName() == null && donor.getLocationId() != null) {
            ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.GONE);
            // The text stays hidden until the lookup answers, so a recycled row never shows a
            // previous donor's location.
            FirebaseFirestore.getInstance().collection("location")
                    .whereEqualTo("location_id", donor.getLocationId())
                    .limit(1).get().addOnSuccessListener(documentSnapshots -> {
                        // A reply for a donor this row no longer shows is dropped.
                        if (((BloodDonationHolder) viewHolder).boundDonor != donor) return;
                        if (!documentSnapshots.isEmpty()) {
                            // limit(1) means this loop runs at most once.
                            for (QueryDocumentSnapshot snapshot : documentSnapshots) {
                                final String locationName = snapshot.getString("location_name");
                                if (locationName != null) {
                                    donor.setLocationName(locationName);
                                    ((BloodDonationHolder) viewHolder).locationText.setText(donor.getLocationName());
                                    ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.VISIBLE);
                                } else {
                                    // Storing null keeps the lookup branch active, so the next
                                    // bind of this donor queries again.
                                    donor.setLocationName(null);
                                    ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            donor.setLocationName(null);
                            ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.GONE);
                        }
            });
        } else {
            if (donor.getLocationName() == null) {
                ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.GONE);
            } else {
                ((BloodDonationHolder) viewHolder).locationText.setText(donor.getLocationName());
                ((BloodDonationHolder) viewHolder).locationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An empty list still reports one row, so the empty-state layout can be shown.
     */
    @Override
    public int getItemCount() {
        if (donors.size() == 0) {
            return 1; // When donors are empty, return the empty rv
        }else {
            return donors.size();
        }
    }

    /**
     * The type depends only on whether the list is empty, never on position: 0 means the
     * empty-state row, and 1 means a donor row. onCreateViewHolder relies on this pairing.
     */
    @Override
    public int getItemViewType(int position) {
        if (donors.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Type 0 rows need no binding and fall out of the switch.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                final BloodDonationItem donor = donors.get(position);
                ((BloodDonationHolder) viewHolder).boundDonor = donor;
                bindProfileImage(viewHolder, donor);
                bindProfileClick(viewHolder, donor);
                bindName(viewHolder, donor);
                bindLocation(viewHolder, donor);
                bindCallButton(viewHolder, donor);
                bindShareButton(viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder   holder;
        // Type 0 inflates rv_users_empty. Any other type inflates the donor row.
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.rv_blood, parent, false);
            holder = new BloodDonationHolder(view);
        }
        return holder;
    }

    /**
     * Finds the row's views once per inflated layout, so binding only sets content and listeners.
     */
    static class BloodDonationHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        final TextView nameText;
        final TextView locationText;
        final TextView callButton;
        final TextView shareButton;
        // The donor this row shows now, so late lookups for an earlier donor leave it alone.
        BloodDonationItem boundDonor;

        BloodDonationHolder(final View v) {
            super(v);
            profileImage = v.findViewById(R.id.rv_blood_donation_pp);
            nameText = v.findViewById(R.id.rv_blood_donation_name);
            locationText = v.findViewById(R.id.rv_blood_donation_location);
            callButton = v.findViewById(R.id.rv_blood_donation_call);
            shareButton = v.findViewById(R.id.rv_blood_donation_share);
        }
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View v) {super(v);}
    }
}
