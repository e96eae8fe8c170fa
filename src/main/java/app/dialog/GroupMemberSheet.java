package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.publicposts.www.vrpublicposts.R;

/**
 * Options sheet for non-admin members. Each row passes its action string to the host, then calls
 * dismiss().
 */
public class GroupMemberSheet extends BottomSheetDialogFragment {
    private GroupMemberSheet.GroupMemberListener listener;

    public interface GroupMemberListener {
        void onMemberAction(String action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement GroupMemberListener leaves listener null.
            listener = (GroupMemberSheet.GroupMemberListener) context;
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_group_non_admin, container, false);

        // Get UI Elements
        TextView exit = v.findViewById(R.id.b_group_non_admin_exit);
        TextView account = v.findViewById(R.id.b_group_non_admin_account);
        TextView members = v.findViewById(R.id.b_group_non_admin_members);
        TextView invite = v.findViewById(R.id.b_group_non_admin_invite);

        // The host must match on the literal strings "exit", "account", "members" and "invite".
        // The listener is always called before dismiss().
        exit.setOnClickListener(view -> {
            listener.onMemberAction("exit");
            dismiss();
        });

        account.setOnClickListener(view -> {
            listener.onMemberAction("account");
            dismiss();
        });

        members.setOnClickListener(view -> {
            listener.onMemberAction("members");
            dismiss();
        });

        invite.setOnClickListener(view -> {
            listener.onMemberAction("invite");
            dismiss();
        });

        return v;
    }
}
