/*
 * Forwards progress updates to the Dart listener of the event channel as maps with id and progress
 * keys, and drops them while no one is listening.
 */
package com.talrorel.flutter_mm_core;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ImMediaCompressorEventHandler implements StreamHandler {
    private EventSink eventSink;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onListen(Object arguments, EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    public void progress(String id, double progress) {
        // The sink is read on the main thread when the posted task runs, so an update emitted
        // before onListen or after onCancel is lost, not queued.
        mainHandler.post(() -> {
            EventSink sink = eventSink;
            if (sink != null) {
                sink.success(MapsKt.mapOf(new Pair<String, Object>("id", id), new Pair<String, Object>("progress", progress)));
            }
        });
    }
}
