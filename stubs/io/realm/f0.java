// Stand-in for the accessor interface Realm's annotation processor generates for GroupRealm,
// under the name the model implements; it holds the accessors the model overrides.
package io.realm;

import java.util.Date;

public interface f0 {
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
