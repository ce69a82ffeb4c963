// Stand-in for AndroidX's WindowInsetsControllerCompat.Impl: light or dark system-bar icons.
package bars;

public interface SystemBarsController {
    void setLightStatusBars(boolean light);

    void setLightNavigationBars(boolean light);
}
