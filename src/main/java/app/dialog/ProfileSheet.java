/*
 * Bottom sheet that shows an optional picture, title and description with two answer buttons, and
 * reports the choice for targetId to its host activity. Each button sends "yes" or "no" through
 * onChoice and then closes the sheet. If the sheet is destroyed without either button, onDestroy
 * sends "finish" instead, so the host learns how the sheet ended. A sheet re-created by the
 * framework lacks its constructor arguments and closes at once.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.publicposts.www.vrpublicposts.R;

public class ProfileSheet extends BottomSheetDialogFragment {

    /**
     * Set by either button so that onDestroy() does not also report "finish".
     */
    private Boolean answered = false;
    /**
     * Context supplied by the caller and used to load the picture with Glide; a null value marks a
     * sheet re-created without arguments.
     */
    private Context context;
    private String targetId;
    private String imageUrl;
    private String titleText;
    private String descriptionText;
    private String yesLabel;
    private String noLabel;
    private ProfileSheet.ProfileListener listener;

    /**
     * Passing null for imageUrl, titleText or descriptionText hides that view, and a null label
     * falls back to the YES or NO string.
     */
    public ProfileSheet(Context context, String targetId, String imageUrl, String titleText,String descriptionText,String yesLabel,String noLabel) {
        this.context = context;
        this.targetId = targetId;
        this.imageUrl = imageUrl;
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.yesLabel = yesLabel;
        this.noLabel = noLabel;
    }

    /**
     * Used by the framework when it re-creates the sheet, e.g. after a rotation; without the
     * constructor arguments the sheet then closes itself in onCreate.
     */
    public ProfileSheet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: what the sheet was made with is gone, so it closes.
        if (context == null) dismiss();
    }

    public interface ProfileListener {
        void onChoice(String action, String targetId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity becomes the listener only when it implements ProfileListener;
            // otherwise listener stays null.
            listener = (ProfileSheet.ProfileListener) context;
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_profile, container, false);

        // Get UI Elements
        ImageView profilePic = v.findViewById(R.id.b_profile_pp);
        TextView name = v.findViewById(R.id.b_profile_name);
        TextView desc = v.findViewById(R.id.b_profile_desc);
        TextView yesPrompt = v.findViewById(R.id.b_profile_yes);
        TextView noPrompt = v.findViewById(R.id.b_profile_no);

        // The placeholder shows while the image loads, circleCrop rounds the center-cropped
        // picture, and DiskCacheStrategy.ALL keeps it on disk for later sheets.
        if(imageUrl != null) {
            Glide
                    .with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .circleCrop().placeholder(R.mipmap.ic_groups_whitish)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(profilePic);
        } else {
            profilePic.setVisibility(View.GONE);
        }

        if(titleText != null)
            name.setText(titleText);
        else
            name.setVisibility(View.GONE);

        if(descriptionText != null)
            desc.setText(descriptionText);
        else
            desc.setVisibility(View.GONE);

        // The fallback is written back into the field, so the button shows the resource string
        // when no label was given.
        if(yesLabel == null)
            yesLabel = requireContext().getString(R.string.YES);

        yesPrompt.setText(yesLabel);

        if(noLabel == null)
            noLabel = requireContext().getString(R.string.NO);

        noPrompt.setText(noLabel);

        // answered is set after the listener call and before dismiss(), so onDestroy() sees it.
        yesPrompt.setOnClickListener(view -> {
            listener.onChoice("yes",targetId);
            answered = true;
            dismiss();
        });

        noPrompt.setOnClickListener(view -> {
            listener.onChoice("no",targetId);
            answered = true;
            dismiss();
        });

        return v;
    }

    @Override
    public void onDestroy() {
        if(!answered) {
            // This runs when the sheet closes without a button press, for example by a swipe or
            // the back key. It also runs for a re-created sheet, whose targetId is null.
            listener.onChoice("finish", targetId);
        }
        super.onDestroy();
    }
}
