/*
 * Full-screen viewer for one image. It reads the "url" and the optional "name" strings from the
 * launching intent, shows the name as a caption and loads the image with Glide. Tapping the back
 * image closes the screen.
 */
package in.publicposts.www.vrpublicposts.more;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.publicposts.www.vrpublicposts.R;

public class AImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_image_view);
        ImageView iv = findViewById(R.id.a_image_view_back);
        ImageView imageView = findViewById(R.id.a_image_view_iv);
        TextView nameTV = findViewById(R.id.a_image_view_name);
        iv.setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("url");
        String name = getIntent().getStringExtra("name");
        // Without a name extra, the caption keeps whatever text the layout gives it.
        if (name != null){
            nameTV.setText(name);
        }
        if (url == null) {
            Toast.makeText(getApplicationContext(),"Invalid Image",Toast.LENGTH_LONG).show();
            finish();
        }
        // Loading through the application context ties the request to the app's lifecycle rather
        // than to this activity's. ALL caches both the fetched data and the resized result on
        // disk.
        Glide.with(getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }
}
