package in.publicposts.www.vrpublicposts.realm;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.ads.AudienceNetworkAds;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.security.SecureRandom;

public class PublicPostsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        Realm.init(this);
        // Realm requires an encryption key of exactly 64 bytes, and every later open of this file
        // must supply the same key.
        byte[] realmKey = new byte[64];
        // The key is made once per install and kept in the app's private preferences.
        SharedPreferences keyStore = getSharedPreferences("realm", MODE_PRIVATE);
        String savedKey = keyStore.getString("key", null);
        if (savedKey == null) {
            new SecureRandom().nextBytes(realmKey);
            keyStore.edit().putString("key", Base64.encodeToString(realmKey, Base64.NO_WRAP)).commit();
        } else {
            realmKey = Base64.decode(savedKey, Base64.NO_WRAP);
        }

        RealmConfiguration.Builder realm_ = new RealmConfiguration.Builder();
        realm_.name("vrpublicposts-key.realm");
        realm_.encryptionKey(realmKey);
        realm_.schemaVersion(1);
        realm_.deleteRealmIfMigrationNeeded();
        // An install from before the per-install key keeps its rows: the file written under the
        // former all-zero key is copied under the new key, then deleted. A copy left half made by
        // an interrupted start is made again, as the old file is deleted only after the copy.
        if (new File(getFilesDir(), "vrpublicposts.realm").exists()) {
            RealmConfiguration.Builder zeroKey = new RealmConfiguration.Builder();
            zeroKey.name("vrpublicposts.realm");
            zeroKey.encryptionKey(new byte[64]);
            zeroKey.schemaVersion(1);
            zeroKey.deleteRealmIfMigrationNeeded();
            Realm.deleteRealm(realm_.build());
            Realm old = Realm.getInstance(zeroKey.build());
            old.writeEncryptedCopyTo(new File(getFilesDir(), "vrpublicposts-key.realm"), realmKey);
            old.close();
            Realm.deleteRealm(zeroKey.build());
        }
        Realm.setDefaultConfiguration(realm_.build());
    }

}
