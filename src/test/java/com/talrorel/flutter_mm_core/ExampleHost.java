/*
 * Runs ImCorePlugin jobs from the command line by playing the Flutter engine's part under
 * Robolectric. run attaches the plugin to a stub messenger, subscribes to the event channel and
 * prints each event, then sends every call named in the "call" system property and prints its
 * answer. send is shared with ImCorePluginTest: it polls the main looper until an answer comes.
 * The plugin must be attached before listen, because listen looks up the handler it registered,
 * and listening is cancelled before detaching.
 */
package com.talrorel.flutter_mm_core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Flutter engine's part for ImCorePlugin under Robolectric, so that each job runs from the
 * command line: mvn -q test -Dtest=ExampleHost -Dcall="compressImageFile sourcePath=a.png targetPath=a.jpg"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Names under which calls and events are addressed in the messenger; the test imports them.
     */
    static final String METHODS = "flutter_mm_core/media_compressor";
    static final String EVENTS = "flutter_mm_core/media_compressor/events";

    /** What a call answered: "success" and its value, an error's code and message, or "notImplemented". */
    record Answer(String code, Object value) {
    }

    @Test
    public void run() throws Exception {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        ImCorePlugin plugin = new ImCorePlugin();
        plugin.onAttachedToEngine(binding);
        messenger.listen(EVENTS, null, event -> System.out.println("event " + event));

        // Calls are separated by ";"; an empty or missing property, or an empty segment, gives a
        // first word of "" and is skipped.
        for (String line : System.getProperty("call", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // Splitting at the first "=" only keeps any later "=" signs inside the value.
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], value(pair[1]));
            }
            System.out.println(words[0] + ": " + print(send(messenger, words[0], arguments)));
        }

        messenger.listen(EVENTS, null, null);
        plugin.onDetachedFromEngine(binding);
    }

    private static Object value(String text) throws IOException {
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        return text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : text;
    }

    private static String print(Answer answer) throws IOException {
        if (answer == null) {
            return "no answer within 60 s";
        }
        // Byte results are shown by length instead of content, and are also written to the file
        // named by the "save" property when it is set.
        if (answer.value() instanceof byte[]) {
            byte[] bytes = (byte[]) answer.value();
            String save = System.getProperty("save");
            if (save != null) {
                Files.write(Paths.get(save), bytes);
            }
            return "success, " + bytes.length + " bytes" + (save == null ? "" : ", saved to " + save);
        }
        return answer.code() + (answer.value() == null ? "" : ", " + answer.value());
    }

    /** Sends a call through the messenger and runs the main looper until it is answered, or 60 s pass. */
    static Answer send(BinaryMessenger messenger, String method, Map<String, Object> arguments) throws InterruptedException {
        // A one-element array lets the anonymous Result store the answer in a local that the loop
        // below reads.
        Answer[] answer = new Answer[1];
        messenger.send(METHODS, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = new Answer("success", result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = new Answer(errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                answer[0] = new Answer("notImplemented", null);
            }
        });
        // Idling the main looper every 5 ms runs whatever was posted there, so an answer delivered
        // on the main thread arrives; after 60 s the loop gives up and null is returned.
        long end = System.currentTimeMillis() + 60_000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }
}
