// Stand-in for the proxy interface Realm's annotation processor generates for GroupRealm,
// under its generated name. Realm names the getters realmGet$<field>; here they keep the short
// names the model overrides.
package io.realm;

import java.util.Date;

public interface in_publicposts_www_vrpublicposts_realm_GroupRealmRealmProxyInterface {
    Long s();
    String f();
    String I();
    Long H();
    Long l();
    Long g();
    Date m();
    String w();
    String K();
    String J();
    String a();
    String F();
    Boolean B();
}
