// Stand-in for Flutter's view: it draws nothing and is only the messenger that channels are made on.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterView extends BinaryMessenger {
}
