/*
 * Checks how ZenModeHelperExtProxy combines installed IZenModeHelperExt subclasses. The proxy asks
 * each extension in install order, uses the first non-empty answer and otherwise returns the
 * caller's default, while IZenModeHelperExt.get alone returns the first installed class.
 */
package com.android.server.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;

import android.prometheus.ext.core.ExtLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class ZenModeHelperExtProxyTest {

    /**
     * Adds no override, so it keeps the base answer of an empty Optional.
     */
    public static class SilentExt extends IZenModeHelperExt {
        public SilentExt(Object base) {
            super(base);
        }
    }

    public static class GameExt extends IZenModeHelperExt {
        public GameExt(Object base) {
            super(base);
        }

        @Override
        public Optional<Integer> applyRestrictions_overriderSuppressionBehavior(int zen) {
            // Answers only for zen 1; any other value gives empty so the proxy moves on.
            return zen == 1 ? Optional.of(0x40) : Optional.empty();
        }
    }

    @After
    public void tearDown() {
        ExtLoader.uninstallAll();
    }

    @Test
    public void firstExtensionWithAnAnswerOverridesTheSuppression() {
        ZenModeHelper helper = mock(ZenModeHelper.class);
        // With nothing installed, the proxy returns its second argument, 7, as the default.
        assertEquals(7, ZenModeHelperExtProxy.get(helper)
                .applyRestrictions_overriderSuppressionBehavior(1, 7));
        IZenModeHelperExt plain = IZenModeHelperExt.get(helper);
        assertSame(IZenModeHelperExt.class, plain.getClass());
        assertFalse(plain.applyRestrictions_overriderSuppressionBehavior(1).isPresent());

        ExtLoader.install(IZenModeHelperExt.class, SilentExt.class);
        // Installed after SilentExt, so it is asked second.
        ExtLoader.install(IZenModeHelperExt.class, GameExt.class);
        ZenModeHelperExtProxy proxy = ZenModeHelperExtProxy.get(helper);
        // SilentExt gives empty, so GameExt's 0x40 wins for zen 1, while for zen 2 both give empty
        // and the default 7 comes back.
        assertEquals(0x40, proxy.applyRestrictions_overriderSuppressionBehavior(1, 7));
        assertEquals(7, proxy.applyRestrictions_overriderSuppressionBehavior(2, 7));
        // Plain get still yields the first installed class even though its answer is empty; only
        // the proxy looks past it.
        assertSame(SilentExt.class, IZenModeHelperExt.get(helper).getClass());
    }
}
