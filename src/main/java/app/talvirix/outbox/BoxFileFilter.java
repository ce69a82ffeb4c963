/*
 * Accepts file names ending in ".box" or ".box.bak", case-sensitively and without regard to the
 * directory.
 */
package app.talvirix.outbox;

import java.io.File;
import java.io.FilenameFilter;

public final class BoxFileFilter implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        return name.endsWith(".box") || name.endsWith(".box.bak");
    }
}
