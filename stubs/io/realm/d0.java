// Stand-in for the accessor interface Realm's annotation processor generates for PublicPostRealm,
// under the name the model implements; it holds the accessors the model overrides.
package io.realm;

import java.util.Date;

public interface d0 {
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
