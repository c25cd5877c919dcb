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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayPresentationTest {

    @Test
    public void showsTheCachedEngineOnTheSecondaryDisplayAndNothingForAnUnknownTag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w1024dp-h600dp"));
        FlutterEngine engine = new FlutterEngine(activity);
        FlutterEngineCache.getInstance().put("customer", engine);

        assertSame(engine, show(activity, "customer", display).getAttachedFlutterEngine());
        assertNull(show(activity, "kitchen", display).getAttachedFlutterEngine());
        assertEquals("Can't find the FlutterEngine with cache name kitchen", ShadowLog.getLogsForTag("PresentationDisplay").get(0).msg);
    }

    @Test
    public void dismissLetsGoOfTheCachedEngineAndShowingAgainTakesItBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w1024dp-h600dp"));
        FlutterEngine engine = new FlutterEngine(activity);
        FlutterEngineCache.getInstance().put("customer", engine);
        DisplayPresentation presentation = new DisplayPresentation(activity, "customer", display);
        presentation.show();
        ViewGroup root = (ViewGroup) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        FlutterView view = (FlutterView) root.getChildAt(0);

        presentation.dismiss();
        assertNull(view.getAttachedFlutterEngine());
        presentation.show();
        assertSame(engine, view.getAttachedFlutterEngine());
    }

    private static FlutterView show(Activity activity, String tag, Display display) {
        DisplayPresentation presentation = new DisplayPresentation(activity, tag, display);
        presentation.show();
        assertEquals(display.getDisplayId(), presentation.getDisplay().getDisplayId());
        ViewGroup root = (ViewGroup) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        return (FlutterView) root.getChildAt(0);
    }
}
