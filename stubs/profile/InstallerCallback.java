// Stand-in for the profile installer's diagnostics callback.
package profile;

import java.io.Serializable;

public interface InstallerCallback {
    void logResult(int resultCode, Serializable data);

    void logDiagnostic();
}
