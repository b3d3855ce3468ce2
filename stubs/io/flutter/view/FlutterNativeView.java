// Stand-in for Flutter's native view, handed to view-destroy listeners.
package io.flutter.view;

public class FlutterNativeView {
}
