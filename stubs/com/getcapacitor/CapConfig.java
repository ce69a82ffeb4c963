// Stand-in for Capacitor's CapConfig: only the edge-to-edge behaviour ("auto", "force" or "disable").
package com.getcapacitor;

public final class CapConfig {
    public String adjustMarginsForEdgeToEdge = "auto";
}
