package com.android.server.devicepolicy;

import android.app.admin.PasswordMetrics;
import android.util.Slog;

import com.android.modules.utils.TypedXmlSerializer;
import com.zte.feature.Feature;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface IZswDevicePolicyData {
    /***************password len start **********************/

    /** The name of the tag for storing an active password's total length. */
    static final String TAG_ACTIVE_PASSWORD = "active-password";
    static final String ATTR_LENGTH = "length";
    /**
     * Read once when the interface is initialised. When it is false, both the store and the load
     * helpers do nothing.
     */
    static final boolean ZTE_PWD_LEN = Feature.getBoolean("ZTE_PWD_LEN", false);

    public int getUserDataLength() ;

    public void setPasswordMetrics(PasswordMetrics metrics);
    public PasswordMetrics getActivePasswordMetrics();

    /**
     * Stores the active password's length. Nothing is written when the metrics are missing
     * or the length is zero.
     *
     * @param metrics
     * @param out is the XML serializer
     * @throws IOException
     */
    public static void storeActivePasswordLength(PasswordMetrics metrics, TypedXmlSerializer out)
                throws IOException {
                if(!ZTE_PWD_LEN)
                    return;
        // No tag is written for a null metrics or a zero length. A later load then finds no length
        // attribute.
        if (metrics == null || metrics.length == 0) return;
        out.startTag(null, TAG_ACTIVE_PASSWORD);
        out.attribute(null, ATTR_LENGTH, Integer.toString(metrics.length));
        out.endTag(null, TAG_ACTIVE_PASSWORD);
    }

    /**
     * Loads the password's length from the XML parser.
     *
     * @param metrics which maintains the password's attributes
     * @param parser is the XML parser
     * @throws XmlPullParserException
     */
    public static void loadPasswordLength(PasswordMetrics metrics, XmlPullParser parser)
      throws XmlPullParserException {
        // Metrics must be non-null whenever the flag is on.
        if(!ZTE_PWD_LEN)
            return;
      try {
        // A missing attribute makes parseInt throw NumberFormatException, just like a non-numeric
        // one. In both cases metrics.length keeps its previous value.
        metrics.length = Integer.parseInt(parser.getAttributeValue(null, ATTR_LENGTH));
        } catch (NumberFormatException e) {
            Slog.e("IZswDevicePolicyData", "Failed to load the password.length ");
            return;
        }
    }

}
