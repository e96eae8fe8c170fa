// Stand-in for the accessor interface Realm's annotation processor generates for UserRealm,
// under the name the model implements; it holds the accessors the model overrides.
package io.realm;

public interface h0 {
    String k();
    String n();
    String a();
}
