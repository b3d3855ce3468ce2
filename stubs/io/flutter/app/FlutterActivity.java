// Stand-in for the Flutter engine's v1 activity: an Activity that is a PluginRegistry, with a
// FlutterView as the messenger and the registrars' activity-result and view-destroy listeners.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry {

    private final FlutterView flutterView = new FlutterView();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<ViewDestroyListener> destroyListeners = new ArrayList<>();

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            public Activity activity() {
                return FlutterActivity.this;
            }

            public Context context() {
                return FlutterActivity.this;
            }

            public BinaryMessenger messenger() {
                return flutterView;
            }

            public Registrar addActivityResultListener(ActivityResultListener listener) {
                resultListeners.add(listener);
                return this;
            }

            public Registrar addViewDestroyListener(ViewDestroyListener listener) {
                destroyListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(resultListeners))
            if (listener.onActivityResult(requestCode, resultCode, data))
                return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Each listener gets a new, empty native view and its answer is ignored; Flutter's v1
        // activity passes its view's own native view and keeps it, detached, when a listener
        // returns true.
        FlutterNativeView nativeView = new FlutterNativeView();
        for (ViewDestroyListener listener : new ArrayList<>(destroyListeners))
            listener.onViewDestroy(nativeView);
        super.onDestroy();
    }
}
