/*
 * Run under Robolectric, it prints the secondary display's details, the cached engine, each
 * presentation's display, whether it is showing and the engine attached to its FlutterView. It
 * then prints the log lines written under the "PresentationDisplay" tag.
 */
package examples;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.ViewGroup;

import app.display.DisplayInfo;
import app.display.DisplayPresentation;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the customer display: adds a secondary display, caches a Flutter engine under a
 * tag and shows a DisplayPresentation on that display, once with the tag and once with an unknown one.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPresentationExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The qualifier string gives the new display a size of 1024 by 600 dp, and the returned id
        // is used to look the display up through DisplayManager.
        int displayId = ShadowDisplayManager.addDisplay("w1024dp-h600dp", "Customer display");
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(displayId);
        System.out.println("Secondary display: " + new DisplayInfo(display.getDisplayId(), display.getFlags(), display.getRotation(), display.getName()));

        FlutterEngine engine = new FlutterEngine(activity);
        // Only the "customer" tag has a cache entry, so in the loop below "kitchen" is the tag
        // with no engine.
        FlutterEngineCache.getInstance().put("customer", engine);
        System.out.println("Engine cached under \"customer\": " + engine);
        for (String tag : new String[]{"customer", "kitchen"}) {
            DisplayPresentation presentation = new DisplayPresentation(activity, tag, display);
            presentation.show();
            // The presentation's content view holds a root group whose first child is the
            // FlutterView, and the casts depend on that layout.
            ViewGroup root = (ViewGroup) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
            FlutterView view = (FlutterView) root.getChildAt(0);
            System.out.println("Presentation \"" + tag + "\" on display " + presentation.getDisplay().getDisplayId()
                    + ", showing " + presentation.isShowing() + ": FlutterView attached to " + view.getAttachedFlutterEngine());
        }
        // Shows whatever the presentations logged under this tag, such as a note about the tag
        // without an engine.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PresentationDisplay")) {
            System.out.println("Logged: " + item.msg);
        }
    }
}
