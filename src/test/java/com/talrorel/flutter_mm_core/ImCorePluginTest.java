/*
 * Checks ImCorePlugin through the same stub messenger and ExampleHost.send that the command-line
 * host uses. Before each test a fresh plugin is attached and an event subscription collects every
 * event map into events; after each test the plugin is detached. Source images are solid blue PNGs
 * of a chosen size. Results are judged by JPEG signature and decoded size, by file contents, by
 * the order and values of progress events, or by the error code answered.
 */
package com.talrorel.flutter_mm_core;

import static com.talrorel.flutter_mm_core.ExampleHost.EVENTS;
import static com.talrorel.flutter_mm_core.ExampleHost.METHODS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImCorePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<Map<?, ?>> events = new ArrayList<>();
    private final ImCorePlugin plugin = new ImCorePlugin();
    private FlutterPluginBinding binding;

    @Before
    public void attach() {
        binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        plugin.onAttachedToEngine(binding);
        // Listening must follow attach, since the stub messenger looks up the stream handler the
        // plugin has just registered.
        messenger.listen(EVENTS, null, event -> events.add((Map<?, ?>) event));
    }

    @After
    public void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Arguments come as alternating keys and values: call("x", "maxWidth", 100) sends the map
     * {maxWidth=100}.
     */
    private ExampleHost.Answer call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ExampleHost.send(messenger, method, arguments);
    }

    /**
     * PNG is lossless, so Android ignores the quality of 100; the picture only needs to be a
     * decodable source of known size.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * A JPEG starts with the bytes FF D8; decoding then confirms the expected width and height.
     */
    private static void assertJpeg(byte[] bytes, int width, int height) {
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void compressImageFileScalesToAJpegInANewFolder() throws Exception {
        File source = file("in.png", png(400, 300));
        // The folder "new" does not exist yet, so the call has to create it; 400x300 with maxWidth
        // 100 keeps the aspect ratio, 300 * 100 / 400 = 75.
        File target = new File(folder.getRoot(), "new/out.jpg");
        ExampleHost.Answer answer = call("compressImageFile", "sourcePath", source.getPath(), "targetPath", target.getPath(), "maxWidth", 100);
        assertEquals(target.getAbsolutePath(), answer.value());
        assertJpeg(Files.readAllBytes(target.toPath()), 100, 75);
    }

    @Test
    public void compressImageBytesNeverEnlarges() throws Exception {
        // A 40x30 source with no maxWidth must come back at 40x30.
        assertJpeg((byte[]) call("compressImageBytes", "bytes", png(40, 30)).value(), 40, 30);
    }

    @Test
    public void compressVideoCopiesWithRisingProgressAndKeepsTheSource() throws Exception {
        // Three 8192-byte blocks of zeros; the test expects the first progress event at exactly
        // 1/3, none decreasing, and the last at 1.0.
        File source = file("clip.mp4", new byte[3 * 8192]);
        File output = new File(folder.getRoot(), "out/clip.mp4");
        ExampleHost.Answer answer = call("compressVideo", "path", source.getPath(), "outputPath", output.getPath(), "id", "v1");
        // The answer names the source and nothing appears at the output path, so the source itself
        // is what is returned.
        assertEquals(source.getAbsolutePath(), ((Map<?, ?>) answer.value()).get("compressedFilePath"));
        assertFalse(output.exists());
        double last = 0;
        for (Map<?, ?> event : events) {
            assertEquals("v1", event.get("id"));
            assertTrue((Double) event.get("progress") >= last);
            last = (Double) event.get("progress");
        }
        assertEquals(1.0, last, 0);
        assertEquals(1.0 / 3, (Double) events.get(0).get("progress"), 1e-9);
    }

    @Test
    public void noEventArrivesAfterCancel() throws Exception {
        // Cancelling before the call makes the stub call onCancel; afterwards no event may reach
        // the list.
        messenger.listen(EVENTS, null, null);
        File source = file("clip.mp4", new byte[8192]);
        call("compressVideo", "path", source.getPath(), "outputPath", source.getPath() + ".out");
        assertTrue(events.isEmpty());
    }

    @Test
    public void detachRemovesBothHandlersAndAttachServesAgain() throws Exception {
        // Detaching here and attaching again leaves @After to detach once more at the end.
        plugin.onDetachedFromEngine(binding);
        assertNull(messenger.handler(METHODS));
        assertNull(messenger.handler(EVENTS));
        plugin.onAttachedToEngine(binding);
        assertEquals("success", call("compressImageBytes", "bytes", png(4, 3)).code());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", call("compressAudio").code());
    }

    @Test
    public void badArgumentsAnswerErrorCodes() throws Exception {
        // A real 10-byte file, so in each call only the argument under test is at fault.
        File source = file("clip.mp4", new byte[10]);
        // Blank or whitespace paths and empty bytes fail with INVALID_ARGUMENT; a missing video
        // and bytes that are no image fail with their own codes.
        assertEquals("INVALID_ARGUMENT", call("compressVideo", "path", " ", "outputPath", "out.mp4").code());
        assertEquals("INVALID_ARGUMENT", call("compressVideo", "path", source.getPath(), "outputPath", "").code());
        assertEquals("INVALID_ARGUMENT", call("compressImageFile", "sourcePath", "", "targetPath", "out.jpg").code());
        assertEquals("INVALID_ARGUMENT", call("compressImageFile", "sourcePath", source.getPath(), "targetPath", " ").code());
        assertEquals("INVALID_ARGUMENT", call("compressImageBytes", "bytes", new byte[0]).code());
        assertEquals("VIDEO_NOT_FOUND", call("compressVideo", "path", source.getPath() + ".gone", "outputPath", "out.mp4").code());
        assertEquals("IMAGE_COMPRESSION_ERROR", call("compressImageBytes", "bytes", new byte[] {1, 2, 3}).code());
    }

    @Test
    public void videoOntoItselfOrWithoutIdStaysWholeAndSendsAnEmptyId() throws Exception {
        // With the output equal to the source and no id, the file must keep its four bytes and
        // events carry "" as id.
        byte[] bytes = {1, 2, 3, 4};
        File source = file("clip.mp4", bytes);
        ExampleHost.Answer answer = call("compressVideo", "path", source.getPath(), "outputPath", source.getPath());
        assertEquals(source.getAbsolutePath(), ((Map<?, ?>) answer.value()).get("compressedFilePath"));
        assertArrayEquals(bytes, Files.readAllBytes(source.toPath()));
        assertEquals("", events.get(0).get("id"));
    }

    @Test
    public void zeroMaxWidthStillGivesAPicture() throws Exception {
        // maxWidth 0 must still give a decodable picture at least one pixel wide.
        byte[] jpeg = (byte[]) call("compressImageBytes", "bytes", png(40, 30), "maxWidth", 0).value();
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() >= 1);
    }
}
