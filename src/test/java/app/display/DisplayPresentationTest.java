/*
 * Robolectric tests of DisplayPresentation on an added 1024×600 dp secondary display. The
 * presentation hosts a FlutterView that attaches the FlutterEngine cached under its tag. For an
 * unknown tag it attaches nothing and logs instead. It detaches the engine on dismiss and attaches
 * it again on the next show.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.ViewGroup;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayPresentationTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * addDisplay takes resource qualifiers and returns the new display's id, which getDisplay
     * turns into a Display.
     */
    private final Display display = activity.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w1024dp-h600dp"));
    private final FlutterEngine engine = new FlutterEngine(activity);

    @Before
    public void cacheTheEngine() {
        // The presentation looks engines up only by cache name, so it can find this engine only
        // under the tag "customer".
        FlutterEngineCache.getInstance().put("customer", engine);
    }

    @Test
    public void showsTheCachedEngineOnTheSecondaryDisplayAndNothingForAnUnknownTag() {
        assertSame(engine, show(new DisplayPresentation(activity, "customer", display)).getAttachedFlutterEngine());
        // A tag missing from the cache leaves the FlutterView without an engine.
        assertNull(show(new DisplayPresentation(activity, "kitchen", display)).getAttachedFlutterEngine());
        // The log tag and message text are asserted exactly, so changing either in
        // DisplayPresentation fails this test.
        assertEquals("Can't find the FlutterEngine with cache name kitchen", ShadowLog.getLogsForTag("PresentationDisplay").get(0).msg);
    }

    @Test
    public void dismissLetsGoOfTheCachedEngineAndShowingAgainTakesItBack() {
        DisplayPresentation presentation = new DisplayPresentation(activity, "customer", display);
        FlutterView view = show(presentation);

        presentation.dismiss();
        // Dismissing detaches the engine from the view but keeps it in the cache, so the next show
        // can attach it again.
        assertNull(view.getAttachedFlutterEngine());
        presentation.show();
        assertSame(engine, view.getAttachedFlutterEngine());
    }

    /**
     * Shows the presentation and checks it landed on the secondary display. It then takes the
     * FlutterView as the first child of the content view's first child, which depends on that view
     * hierarchy.
     */
    private FlutterView show(DisplayPresentation presentation) {
        presentation.show();
        assertEquals(display.getDisplayId(), presentation.getDisplay().getDisplayId());
        ViewGroup root = (ViewGroup) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        return (FlutterView) root.getChildAt(0);
    }
}
