/*
 * Registers the media compressor with a Flutter engine over two channels: method calls on
 * flutter_mm_core/media_compressor go to an ImMediaCompressor, and progress events go out on
 * flutter_mm_core/media_compressor/events. One ImMediaCompressorEventHandler instance is shared by
 * both, so progress the compressor reports reaches whichever Dart listener the event channel
 * currently has. Everything is built on attach and torn down on detach.
 */
package com.talrorel.flutter_mm_core;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public final class ImCorePlugin implements FlutterPlugin {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private ImMediaCompressor mediaCompressor;
    private ImMediaCompressorEventHandler eventHandler;

    /**
     * The event handler is created first because the compressor takes it at construction; the two
     * channel names must match the ones the Dart side opens.
     */
    private void attach(BinaryMessenger messenger, Context context) {
        ImMediaCompressorEventHandler events = new ImMediaCompressorEventHandler();
        ImMediaCompressor compressor = new ImMediaCompressor(context, events);
        methodChannel = new MethodChannel(messenger, "flutter_mm_core/media_compressor");
        methodChannel.setMethodCallHandler(compressor);

        eventChannel = new EventChannel(
                messenger,
                "flutter_mm_core/media_compressor/events");
        eventChannel.setStreamHandler(events);

        eventHandler = events;
        mediaCompressor = compressor;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        attach(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (mediaCompressor != null) {
            // Stops the compressor's worker thread before the channels are unregistered.
            mediaCompressor.dispose();
        }
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        mediaCompressor = null;
        eventHandler = null;
        methodChannel = null;
        eventChannel = null;
    }
}
