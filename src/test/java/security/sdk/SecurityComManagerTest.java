/*
 * Checks two SecurityComManager behaviours without resetting its singleton. getFileMD5 must turn a
 * file's bytes into a fixed Base64 digest string and return null for a path that does not exist.
 * init with an empty appId must report ERROR_CODE_BAD_PARAM through initFail.
 */
package security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gardevex.securitycomsdk.SecurityComManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityComManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getFileMD5IsBase64OfTheDigestAndNullForAMissingFile() throws Exception {
        File file = tmp.newFile("a.bin");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        SecurityComManager manager = SecurityComManager.getInstance();
        // The expected string is the digest of exactly the five bytes written above, so any change
        // to the written content changes it.
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", manager.getFileMD5(file));
        assertNull(manager.getFileMD5(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void initWithAnEmptyAppIdFailsWithBadParam() {
        // Success records 0 and failure its Result code, so a one-element list shows that exactly
        // one callback fired and which one. The list is checked straight after init with no looper
        // idling, so the failure must be delivered before init returns.
        List<Integer> codes = new ArrayList<>();
        SecurityComManager.getInstance().init(RuntimeEnvironment.getApplication(), "", "secret",
                new SecurityComManager.IInitListener() {
                    @Override
                    public void initSuccess() {
                        codes.add(0);
                    }

                    @Override
                    public void initFail(SecurityComManager.Result result) {
                        codes.add(result.getCode());
                    }
                });
        assertEquals(List.of(SecurityComManager.ERROR_CODE_BAD_PARAM), codes);
    }
}
