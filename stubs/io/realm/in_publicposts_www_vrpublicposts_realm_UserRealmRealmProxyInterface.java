// Stand-in for the proxy interface Realm's annotation processor generates for UserRealm,
// under its generated name. Realm names the getters realmGet$<field>; here they keep the short
// names the model overrides.
package io.realm;

public interface in_publicposts_www_vrpublicposts_realm_UserRealmRealmProxyInterface {
    String k();
    String n();
    String a();
}
