// Stand-in for Cordova's ConfigXmlParser: reads the preferences of res/xml/config.xml when the app has one.
package cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ConfigXmlParser {
    public final CordovaPreferences preferences = new CordovaPreferences();
    public final ArrayList pluginEntries = new ArrayList();

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) return;
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                // Only preference tags are read; Cordova's feature tags, its plugin entries, are
                // skipped, so pluginEntries stays empty.
                if (event == XmlPullParser.START_TAG && "preference".equals(xml.getName())) {
                    preferences.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception error) {
            // An unreadable config.xml leaves the defaults.
        }
    }
}
