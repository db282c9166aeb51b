/*
 * Stand-in (a Robolectric shadow) for org.lsposed.hiddenapibypass.HiddenApiBypass, which stays the
 * real dependency: on the JVM its static initializer throws (no ART Unsafe), which would stop
 * SecurityComImpl's class init. Here there is no hidden-API policy to lift, so both do nothing.
 */
package security.stubs;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Always true whatever the prefixes, unlike the real HiddenApiBypass, which returns false when
     * setting the exemptions fails.
     */
    @Implementation
    protected static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        return true;
    }
}
