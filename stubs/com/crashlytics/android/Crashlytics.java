// Stand-in for the Crashlytics kit (obfuscated com.a.a.a_2), passed to a.a.a.a.c.a; it does nothing.
package com.a.a;

public class a_2 {
}
