/*
 * Passes the registrar that the registry gives for AudioPlayerPlugin's class name to that plugin's
 * registerWith.
 */
package io.flutter.plugins;

import app.recorder.AudioPlayerPlugin;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's plugins with the registry.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        AudioPlayerPlugin.registerWith(registry.registrarFor("app.recorder.AudioPlayerPlugin"));
    }
}
