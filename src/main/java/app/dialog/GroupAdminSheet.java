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
 * Admin options sheet. Each row passes its action string to the host, then calls dismiss().
 */
public class GroupAdminSheet extends BottomSheetDialogFragment {
    private GroupAdminSheet.GroupAdminListener listener;
    public interface GroupAdminListener {
        void onAction(String action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement GroupAdminListener leaves listener null.
            listener = (GroupAdminSheet.GroupAdminListener) context;
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_group_admin, container, false);

        // Get UI Elements
        TextView manage = v.findViewById(R.id.b_group_admin_manage);
        TextView account = v.findViewById(R.id.b_group_admin_account);
        TextView invite = v.findViewById(R.id.b_group_admin_invite);

        // The host must match on the literal strings "account", "manage" and "invite". The
        // listener is called before dismiss().
        account.setOnClickListener(view -> {
            listener.onAction("account");
            dismiss();
        });

        manage.setOnClickListener(view -> {
            listener.onAction("manage");
            dismiss();
        });

        invite.setOnClickListener(view -> {
            listener.onAction("invite");
            dismiss();
        });

        return v;
    }
}
