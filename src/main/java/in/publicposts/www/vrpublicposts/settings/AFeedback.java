/*
 * Collects free-text feedback and writes it to the Firestore feedback collection, using a document
 * id made of the signed-in user's id plus a yyMMddHHmmss timestamp taken once when the screen
 * opens. Pressing send first checks for a connected Wi-Fi or mobile network. It then shows a
 * non-cancellable loading dialog, checks the text and writes a map holding the user id, the
 * content, a viewed flag, a server timestamp and the app version. The dialog is dismissed on every
 * outcome: empty input, a successful write (which also closes the screen) or a failed write.
 */
package in.publicposts.www.vrpublicposts.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.CustomLoadingFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFeedback extends AppCompatActivity {

    private EditText contentInput;
    private Button sendButton;
    private ImageView backButton;

    private String userId;
    /**
     * Fixed for the life of this screen, so a resend after a failed write targets the same
     * document, and set replaces that document rather than adding another.
     */
    private String feedbackId;

    /**
     * A new dialog is created by each showProgress call. dismissProgress swallows any error,
     * including the case where showProgress failed and this field was never set.
     */
    private CustomLoadingFragment progressDialog;

    private void dismissProgress(){
        try{
            progressDialog.dismiss();
        }catch (final Exception ignored){}
    }

    private boolean isNetworkAvailable() {

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiNetwork = false;
        boolean mobileNetwork = false;

        if (connectivityManager != null) {

            // Marks Wi-Fi or mobile as up only when a network with that type name is connected;
            // other type names are ignored.
            final NetworkInfo[] netInfoArrays = connectivityManager.getAllNetworkInfo();

            for (final NetworkInfo netInfo : netInfoArrays) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (netInfo.isConnected())
                        wifiNetwork = true;

                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (netInfo.isConnected())
                        mobileNetwork = true;
            }

        }

        // True when at least one of the two is connected, which is the same as mobileNetwork ||
        // wifiNetwork.
        return !(!mobileNetwork && !wifiNetwork);
    }

    private void initViews() {

        contentInput = findViewById(R.id.a_feedback_content);
        sendButton = findViewById(R.id.a_feedback_send);
        backButton = findViewById(R.id.a_feedback_back);
        final FirebaseAuth auth = FirebaseAuth.getInstance();

        userId = auth.getUid();
        // The yyMMddHHmmss pattern adds a twelve-digit suffix directly after the user id, with no
        // separator between them.
        feedbackId = userId + createTimestampId();
    }

    private void setListeners() {

        backButton.setOnClickListener(view -> finish());

        sendButton.setOnClickListener(view -> {
            // The network check runs before submitFeedback, so no dialog appears when the device
            // is offline.
            if (!isNetworkAvailable()) {
                showSnackbar("Internet Unavailable...");
                return;
            }
            submitFeedback();
        });

    }

    private void submitFeedback() {

        // The dialog is shown before the input is checked, so the empty-input branch below must
        // dismiss it itself.
        showProgress();

        final String feedbackContent = contentInput.getText().toString();

        // An empty field stops the send and marks the field with an error; TextUtils.isEmpty
        // checks only the length, so text made of spaces still passes.
        if (TextUtils.isEmpty(feedbackContent) || feedbackId == null) {
            contentInput.setError("Enter feedback");
            contentInput.requestFocus();
            dismissProgress();
            return;
        }

        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        final Map<String, Object> map = new HashMap<>();

        final String packageVersion = "PP "+getResources().getString(R.string.version);

        map.put("userid", userId);
        map.put("content", feedbackContent);
        map.put("viewed", false);
        // serverTimestamp has Firestore fill in its own clock time when the write lands,
        // independent of the device clock used to build the id.
        map.put("timestamp", FieldValue.serverTimestamp());
        map.put("version", packageVersion);

        // set on a fixed document id creates that document or overwrites it.
        db.collection("feedback")
                .document(feedbackId)
                .set(map)
                .addOnSuccessListener(task -> {
                    showSnackbar("Feedback sent...");
                    dismissProgress();
                    finish();
                })
                .addOnFailureListener(e -> {
                    // The screen stays open with the text, so the user can send it again.
                    dismissProgress();
                    showSnackbar(e.getLocalizedMessage());
                });

    }

    private void showSnackbar(final String message) {

        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT);

        final View snackBarView = snackbar.getView();

        final TextView snackTextView = snackBarView.findViewById(R.id.snackbar_text);

        snackTextView.setTextColor(Color.WHITE);

        snackbar.show();

    }

    private void showProgress(){

        try{
            // setCancelable(false) stops back presses and outside taps from closing the dialog
            // while the write runs. Exceptions while showing it, such as showing after the state
            // has been saved, are ignored.
            progressDialog = new CustomLoadingFragment("Sending Feedback...");
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager(), progressDialog.getTag());
        }catch (final Exception ignored){}

    }

    private String createTimestampId() {

        final long millis = System.currentTimeMillis();

        // Fields run from a two-digit year down to seconds with no separators, so two screens
        // opened by the same user within one second produce the same id.
        @SuppressLint("SimpleDateFormat") final DateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());

        return df.format(millis);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_feedback);

        initViews();

        setListeners();

    }
}
