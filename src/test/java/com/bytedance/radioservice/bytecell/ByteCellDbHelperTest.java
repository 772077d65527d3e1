/*
 * Checks that ByteCellDbHelper imports the airport seed data even though the airport feature flag
 * resource stays false. After the import both airport tables must hold at least one row.
 */
package com.bytedance.radioservice.bytecell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.radioservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ByteCellDbHelperTest {

    @Test
    public void airportSeedsImportIntoEveryTable() {
        Context context = RuntimeEnvironment.getApplication();
        // the feature stays off: the airport pipeline has no driver
        assertFalse(context.getResources().getBoolean(R.bool.config_enable_ccm2599_airport_feature));
        ByteCellDbHelper helper = new ByteCellDbHelper(context);
        // The seed import is expected to succeed regardless of the feature flag checked just
        // above.
        assertTrue(helper.ensureAirportSeedReady(context));
        assertTrue(helper.hasAnyRows("airport_grids"));
        assertTrue(helper.hasAnyRows("airport_nfl_fallback"));
        helper.close();
    }
}
