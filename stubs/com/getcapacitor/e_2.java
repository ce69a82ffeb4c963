// Stand-in for Capacitor's bridge builder state: saved state, plugin classes and instances, activity, server path.
package com.getcapacitor;

import java.util.List;

public final class e_2 {
    public Object a;
    public List b;
    public List c;
    public List d;
    public Object e;
    public Object f;
}
