package app.talvirix.outbox;

import java.io.File;
import java.io.FilenameFilter;

public final class BoxFileFilter implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        // Accepts both ".box" files and their ".box.bak" copies; matching is case-sensitive.
        return str.endsWith(".box") || str.endsWith(".box.bak");
    }
}
