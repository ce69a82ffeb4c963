// Stand-in for the push library's start-up provider: when the process starts, registers the default app
// "[DEFAULT]" in AppRegistry if the app ships its push configuration (the google_app_id string).
package firebase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class InitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        int appId = getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName());
        if (appId != 0 && !getContext().getString(appId).isEmpty()) AppRegistry.register(getContext(), "[DEFAULT]");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
