/*
 * Checks that in the Robolectric runtime WebViewProviderLoader.factory is a
 * FallbackWebViewProviderFactory.
 */
package app.webview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewProviderLoaderTest {
    @Test
    public void fallsBackWithoutProvider() {
        assertTrue(WebViewProviderLoader.factory instanceof FallbackWebViewProviderFactory);
    }
}
