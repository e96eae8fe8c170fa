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
 * Progress sheet that reports "continue" with id as soon as its view is built, and "finish" from
 * onDestroy().
 */
public class ContinueSheet extends BottomSheetDialogFragment {
    private String title;
    private String id;
    private ContinueSheet.ContinueListener listener;

    public ContinueSheet(String title, String id) {
        this.title = title;
        this.id = id;
    }

    /**
     * Used by the framework when it re-creates the sheet, e.g. after a rotation; without the
     * constructor arguments the sheet then closes itself in onCreate.
     */
    public ContinueSheet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: what the sheet was made with is gone, so it closes.
        if (id == null) dismiss();
    }

    public interface ContinueListener {
        void onContinue(String action, String id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ContinueSheet.ContinueListener) context;
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_pb, container, false);

        // Get UI Elements
        TextView topicName = v.findViewById(R.id.b_pb_name);

        if(title != null) {
            topicName.setText(title);
        }

        // Runs on every onCreateView, so a recreated view reports "continue" again.
        listener.onContinue("continue", id);

        return v;
    }

    @Override
    public void onDestroy() {
        dismissAllowingStateLoss();
        listener.onContinue("finish", id);
        super.onDestroy();
    }
}
