package app.display;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows a Flutter view on a secondary display, driven by the engine cached under tag.
 */
public final class DisplayPresentation extends Presentation {
    public final String tag;
    private FlutterView flutterView;

    public DisplayPresentation(Context context, String tag, Display display) {
        super(context, display);
        this.tag = tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this.getContext());
        // MATCH_PARENT for width and height, so the view fills the display.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        this.setContentView(root);
        flutterView = new FlutterView(this.getContext());
        root.addView(flutterView, params);
        // The engine must already be in FlutterEngineCache under this tag. Otherwise the view
        // stays unattached and renders nothing, and only an error is logged.
        FlutterEngine engine = FlutterEngineCache.getInstance().get(this.tag);
        if (engine != null) {
            flutterView.attachToFlutterEngine(engine);
        } else {
            Log.e("PresentationDisplay", Intrinsics.stringPlus("Can't find the FlutterEngine with cache name ", this.tag));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Showing again after a dismiss attaches the view to the cached engine once more.
        FlutterEngine engine = FlutterEngineCache.getInstance().get(this.tag);
        if (engine != null) {
            flutterView.attachToFlutterEngine(engine);
        }
    }

    @Override
    protected void onStop() {
        // The cached engine outlives this presentation, so the view lets go of it on dismiss.
        flutterView.detachFromFlutterEngine();
        super.onStop();
    }
}
