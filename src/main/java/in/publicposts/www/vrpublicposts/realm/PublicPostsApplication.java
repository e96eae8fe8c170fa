package in.publicposts.www.vrpublicposts.realm;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class PublicPostsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        Realm.init(this);
        // Realm requires an encryption key of exactly 64 bytes, and every later open of this file
        // must supply the same key.
        byte[] realmKey = new byte[64];

        RealmConfiguration.Builder realm_ = new RealmConfiguration.Builder();
        realm_.name("vrpublicposts.realm");
        realm_.encryptionKey(realmKey);
        realm_.schemaVersion(1);
        realm_.deleteRealmIfMigrationNeeded();
        Realm.setDefaultConfiguration(realm_.build());
    }

}
