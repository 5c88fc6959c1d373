/*
 * loadSettings walks the XML pull events from the start of the document to END_DOCUMENT and turns
 * each entry element's key and value attributes into one map entry. onCreate then hands that map
 * to CoreData.initialize.
 */
package jp.co.talnovio.shq.gree.sp.dev;

import android.app.Application;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.util.CoreData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the app's settings (res/xml/settings.xml) into CoreData before any activity is built.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoreData.initialize(loadSettings());
    }

    private Map<String, String> loadSettings() {
        Map<String, String> settings = new HashMap<String, String>();
        XmlResourceParser parser = getResources().getXml(R.xml.settings);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    // A repeated key keeps the last value read, and a missing attribute is stored
                    // as null; elements with other names are skipped.
                    settings.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // An unreadable file stops the app from starting instead of letting it run with
            // partial settings.
            throw new IllegalStateException("settings unreadable", e);
        } finally {
            parser.close();
        }
        return settings;
    }
}
