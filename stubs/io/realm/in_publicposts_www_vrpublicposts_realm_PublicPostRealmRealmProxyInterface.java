// Stand-in for the proxy interface Realm's annotation processor generates for PublicPostRealm,
// under its generated name. Realm names the getters realmGet$<field>; here they keep the short
// names the model overrides.
package io.realm;

import java.util.Date;

public interface in_publicposts_www_vrpublicposts_realm_PublicPostRealmRealmProxyInterface {
    String p();
    String A();
    String y();
    String C();
    String D();
    String h();
    String x();
    String G();
    String t();
    String E();
    String r();
    String a();
    String b();
    Integer d();
    Integer c();
    Integer e();
    String j();
    Date z();
    Date i();
    Boolean o();
    Boolean q();
    String u();
}
