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
 * Sheet asking a yes/no question. It reports "yes", "no", or "finish" when closed without an
 * answer.
 */
public class YesNoSheet extends BottomSheetDialogFragment {
    private String heading;
    private String yesText;
    private String noText;
    /**
     * Set by either button so that onDestroy() does not also report "finish".
     */
    private Boolean answered = false;

    public YesNoSheet(String heading, String yesText, String noText) {
        this.heading = heading;
        this.yesText = yesText;
        this.noText = noText;
    }

    /**
     * Used by the framework when it re-creates the sheet, e.g. after a rotation; without the
     * constructor arguments the sheet then closes itself in onCreate.
     */
    public YesNoSheet() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: what the sheet was made with is gone, so it closes, and
        // reports nothing to a host that did not ask.
        if (heading == null) {
            answered = true;
            dismiss();
        }
    }

    public interface YesNoListener {
        void onAnswer(String action);
    }

    private YesNoListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (YesNoListener) context;
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_yes_no, container, false);

        // Get UI Elements
        TextView headingText = v.findViewById(R.id.b_yes_no_heading);
        TextView yes = v.findViewById(R.id.b_yes_no_yes);
        TextView no = v.findViewById(R.id.b_yes_no_no);

        // Null texts keep whatever text the layout defines.
        if(heading != null) {
            headingText.setText(heading);
        }

        if(yesText != null) {
            yes.setText(yesText);
        }

        if(noText != null) {
            no.setText(noText);
        }

        // When the host is not a YesNoListener, taps do nothing, answered stays false and dismiss() is
        // not called.
        yes.setOnClickListener(view -> {
            if(listener != null) {
                listener.onAnswer("yes");
                answered = true;
                dismiss();
            }
        });

        no.setOnClickListener(view -> {
            if(listener != null) {
                listener.onAnswer("no");
                answered = true;
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Needs a listener and no earlier answer. Otherwise nothing is reported before the
        // superclass call. Nor is anything reported while the screen is made again, e.g. on a
        // rotation.
        if(!answered && listener != null && !requireActivity().isChangingConfigurations()) {
            listener.onAnswer("finish");
        }
        super.onDestroy();
    }
}
