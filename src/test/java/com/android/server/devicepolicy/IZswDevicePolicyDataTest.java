/*
 * Checks that the device-policy hook writes the active password length as an active-password
 * element with a length attribute, and reads it back into PasswordMetrics, once the feature
 * property is set. The store helper serializes into bytes and trims the result so it can be
 * compared as a string.
 */
package com.android.server.devicepolicy;

import static org.junit.Assert.assertEquals;

import android.app.admin.PasswordMetrics;
import android.os.SystemProperties;
import android.util.Xml;

import com.android.internal.widget.LockPatternUtils;
import com.android.modules.utils.TypedXmlPullParser;
import com.android.modules.utils.TypedXmlSerializer;
import com.zte.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IZswDevicePolicyDataTest {

    @Test
    public void passwordLengthSurvivesStoreAndLoad() throws Exception {
        // The switch is read once, when the hook interface is first used.
        SystemProperties.set(Feature.PROP_PREFIX + "ZTE_PWD_LEN", "true");
        PasswordMetrics metrics = new PasswordMetrics(LockPatternUtils.CREDENTIAL_TYPE_PASSWORD);
        metrics.length = 6;
        // A length of 6 writes one element, and a length of 0 writes nothing at all.
        assertEquals("<active-password length=\"6\" />", store(metrics));
        metrics.length = 0;
        assertEquals("", store(metrics));

        TypedXmlPullParser parser = Xml.newFastPullParser();
        parser.setInput(new ByteArrayInputStream("<active-password length=\"6\" />".getBytes()), "UTF-8");
        // nextTag moves the parser onto the element before the hook reads its length attribute.
        parser.nextTag();
        IZswDevicePolicyData.loadPasswordLength(metrics, parser);
        assertEquals(6, metrics.length);
        // A value that is no number leaves the length as it was.
        parser.setInput(new ByteArrayInputStream("<active-password length=\"x\" />".getBytes()), "UTF-8");
        parser.nextTag();
        IZswDevicePolicyData.loadPasswordLength(metrics, parser);
        assertEquals(6, metrics.length);
    }

    /**
     * Flushing before reading the buffer makes sure the serializer's pending output has reached
     * the byte stream.
     */
    private static String store(PasswordMetrics metrics) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TypedXmlSerializer serializer = Xml.newFastSerializer();
        serializer.setOutput(out, "UTF-8");
        IZswDevicePolicyData.storeActivePasswordLength(metrics, serializer);
        serializer.flush();
        return out.toString(StandardCharsets.UTF_8).trim();
    }
}
