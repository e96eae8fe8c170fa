package in.publicposts.www.vrpublicposts.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import in.publicposts.www.vrpublicposts.R;

/**
 * Loading screen with a caption passed in at construction.
 */
public class CustomLoadingFragment extends DialogFragment {
    private String message;
    public CustomLoadingFragment(String message){
        this.message = message;
    }

    /**
     * Used by the framework when it re-creates the loader, e.g. after a rotation; without the
     * constructor arguments the loader then closes itself in onCreate.
     */
    public CustomLoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: what the loader was made with is gone, so it closes.
        if (message == null) dismiss();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_custom_loading,container,false);
        TextView textView = view.findViewById(R.id.f_custom_loading_tv);
        // A null message leaves the layout's default text in place.
        if (message != null){
            textView.setText(message);
        }
        return view;
    }
}
