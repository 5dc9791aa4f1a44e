/*
 * Serves three Flutter method calls: two shrink an image into JPEG, and one checks a video file
 * and copies it to an output path. Missing arguments are rejected at once with INVALID_ARGUMENT.
 * All other work is queued on a single-thread executor, so requests run one at a time in arrival
 * order. Image calls decode to a Bitmap, then downscale and re-encode through compressBitmap. The
 * video call reports progress through the shared event handler. Every reply from the worker is
 * posted back through mainHandler.
 */
package com.talrorel.flutter_mm_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class ImMediaCompressor implements MethodCallHandler {
    private final Context context;
    private final ImMediaCompressorEventHandler events;
    /**
     * There is one worker thread, so a long video copy delays every image request queued behind
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Flutter expects Result replies on the platform thread, so worker tasks post them here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImMediaCompressor(Context context, ImMediaCompressorEventHandler events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "compressVideo":
                compressVideo(call, result);
                break;
            case "compressImageFile":
                compressImageFile(call, result);
                break;
            case "compressImageBytes":
                compressImageBytes(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    public void dispose() {
        // Interrupts the running task and drops the queued ones; the executor accepts no work
        // afterwards, so this instance is finished once the plugin detaches.
        executor.shutdownNow();
    }

    private void compressVideo(MethodCall call, Result result) {
        String sourcePath = call.argument("path");
        String targetPath = call.argument("outputPath");
        String requestId = call.argument("id");
        // A missing id becomes an empty string, so every progress event still carries an id field.
        String id = requestId == null ? "" : requestId;

        if (sourcePath == null || StringsKt.isBlank(sourcePath) || targetPath == null || StringsKt.isBlank(targetPath)) {
            result.error("INVALID_ARGUMENT", "path and outputPath are required", null);
            return;
        }

        executor.execute(() -> {
            try {
                File sourceFile = new File(sourcePath);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    completeError(result, "VIDEO_NOT_FOUND", "Video file not found");
                    return;
                }

                // Throws when the file cannot be opened as media, and the catch below reports that
                // as COMPRESSION_ERROR.
                validateReadableVideo(sourcePath);

                File outputFile = new File(targetPath);
                File parent = outputFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                // Opening an output stream on the source itself would truncate it before any byte
                // is read, so identical paths skip the copy and report the source as done.
                if (sourceFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                    events.progress(id, 1.0);
                    completeSuccess(result, outputFile.getAbsolutePath());
                    return;
                }

                copyWithProgress(sourceFile, outputFile, id);
                // Sent after the copy so listeners see completion even for an empty source, where
                // the copy loop sends no event.
                events.progress(id, 1.0);

                // Keep the original when the output saves less than 5%.
                String finalPath = outputFile.length() * 100 < sourceFile.length() * 95
                        ? outputFile.getAbsolutePath()
                        : sourceFile.getAbsolutePath();
                // With a 1000-byte source, a 949-byte output is kept (94900 < 95000). A 950-byte
                // output is not, so the output file is deleted and only the source path is
                // reported.
                if (finalPath.equals(sourceFile.getAbsolutePath())) {
                    outputFile.delete();
                }
                completeSuccess(result, finalPath);
            } catch (Exception e) {
                String message = e.getMessage();
                completeError(result, "COMPRESSION_ERROR", message == null ? "Video compression failed" : message);
            }
        });
    }

    /**
     * Writes the JPEG result to targetPath and replies with its absolute path as a plain string,
     * unlike the map the video call returns. The size limits and quality are read on the worker
     * thread and default to 1920, 1080 and 85.
     */
    private void compressImageFile(MethodCall call, Result result) {
        String sourcePath = call.argument("sourcePath");
        String targetPath = call.argument("targetPath");

        if (sourcePath == null || StringsKt.isBlank(sourcePath) || targetPath == null || StringsKt.isBlank(targetPath)) {
            result.error("INVALID_ARGUMENT", "sourcePath and targetPath are required", null);
            return;
        }

        executor.execute(() -> {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                if (bitmap == null) {
                    throw new IllegalStateException("Unable to decode image");
                }

                Integer maxWidthArg = call.argument("maxWidth");
                int maxWidth = maxWidthArg == null ? 1920 : maxWidthArg;
                Integer maxHeightArg = call.argument("maxHeight");
                int maxHeight = maxHeightArg == null ? 1080 : maxHeightArg;
                Integer qualityArg = call.argument("quality");
                int quality = qualityArg == null ? 85 : qualityArg;
                byte[] bytes = compressBitmap(bitmap, maxWidth, maxHeight, quality);

                File output = new File(targetPath);
                File parent = output.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                // The bytes are JPEG whatever extension targetPath has, and any existing file
                // there is overwritten.
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(bytes);
                }

                mainHandler.post(() -> result.success(output.getAbsolutePath()));
            } catch (Exception e) {
                String message = e.getMessage();
                completeError(result, "IMAGE_COMPRESSION_ERROR", message == null ? "Image compression failed" : message);
            }
        });
    }

    /**
     * Same pipeline as compressImageFile, but it decodes the byte array sent from Dart and replies
     * with the encoded JPEG bytes instead of a path.
     */
    private void compressImageBytes(MethodCall call, Result result) {
        byte[] bytes = call.argument("bytes");
        if (bytes == null || bytes.length == 0) {
            result.error("INVALID_ARGUMENT", "bytes are required", null);
            return;
        }

        executor.execute(() -> {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    throw new IllegalStateException("Unable to decode image");
                }

                Integer maxWidthArg = call.argument("maxWidth");
                int maxWidth = maxWidthArg == null ? 1920 : maxWidthArg;
                Integer maxHeightArg = call.argument("maxHeight");
                int maxHeight = maxHeightArg == null ? 1080 : maxHeightArg;
                Integer qualityArg = call.argument("quality");
                int quality = qualityArg == null ? 85 : qualityArg;
                byte[] compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality);
                mainHandler.post(() -> result.success(compressed));
            } catch (Exception e) {
                String message = e.getMessage();
                completeError(result, "IMAGE_COMPRESSION_ERROR", message == null ? "Image compression failed" : message);
            }
        });
    }

    private byte[] compressBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int quality) {
        // The scale fits the image inside maxWidth by maxHeight without enlarging it. A 4000x3000
        // image with limits 1920x1080 gets min(0.48, 0.36) = 0.36 and becomes 1440x1080.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // A floor of 0.01 keeps zero or negative limits from producing a zero scale.
        scale = Math.max(scale, 0.01f);
        Bitmap output = bitmap;
        if (scale < 1f) {
            // Truncation can round down to 0 at tiny scales, so each side is kept at least one
            // pixel.
            int width = Math.max(1, (int) (bitmap.getWidth() * scale));
            int height = Math.max(1, (int) (bitmap.getHeight() * scale));
            output = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.JPEG, Math.min(100, Math.max(1, quality)), stream);
        if (output != bitmap) {
            output.recycle();
        }
        // Both the input and any scaled copy are recycled, so callers must not use the passed
        // bitmap afterwards.
        bitmap.recycle();
        return stream.toByteArray();
    }

    private void copyWithProgress(File source, File output, String id) throws IOException {
        // The total is at least 1, so an empty source cannot divide by zero. Progress is the
        // fraction copied: 16384 of 32768 bytes gives 0.5.
        long total = Math.max(source.length(), 1);
        long copied = 0;
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(source); FileOutputStream out = new FileOutputStream(output)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                copied += read;
                // One event is sent per chunk of up to 8 KiB, each posted to the main thread.
                events.progress(id, (double) copied / total);
            }
        }
    }

    /**
     * Opens the file with MediaMetadataRetriever to confirm it is readable media, and releases the
     * retriever even when setDataSource throws.
     */
    private void validateReadableVideo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            retriever.release();
        }
    }

    private void completeSuccess(Result result, String path) {
        // A successful video call replies with a map holding a single compressedFilePath key.
        mainHandler.post(() -> result.success(Collections.singletonMap("compressedFilePath", path)));
    }

    private void completeError(Result result, String code, String message) {
        mainHandler.post(() -> result.error(code, message, null));
    }
}
