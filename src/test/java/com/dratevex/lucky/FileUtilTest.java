/*
 * Tests FileUtil: writing and reading text in a chosen charset, downloading a file from StubServer
 * to external storage while posting progress, and saving a bitmap as JPEG.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class FileUtilTest extends ServerTest {

	@Test
	public void textFilesRoundTripInEitherCharset() throws Exception {
		// Folders a and b do not exist yet, so writeFile must create the missing parent folders.
		String path = folder.getRoot() + "/a/b/data.txt";
		assertTrue(FileUtil.writeFile("双鱼座 lucky", path, "GBK"));
		// Comparing the raw bytes shows the text is really encoded as GBK, not in some default
		// charset.
		assertArrayEquals("双鱼座 lucky".getBytes("GBK"), Files.readAllBytes(new File(path).toPath()));
		assertEquals("双鱼座 lucky", FileUtil.readFile(path, "GBK"));
		FileUtil.writeFile("今天\n好运", path, "UTF-8");
		// Reading drops line breaks: \n and \r\n both vanish, so lines are joined with nothing
		// between them.
		assertEquals("今天好运", FileUtil.readFile(path, "UTF-8"));
		assertEquals("今天好运", FileUtil.readInputStream(new ByteArrayInputStream("今天\r\n好运".getBytes("UTF-8")), "UTF-8"));
		// A missing file gives null, not an exception.
		assertNull(FileUtil.readFile(folder.getRoot() + "/missing.txt", "UTF-8"));
	}

	@Test
	public void downloadSavesTheFileAndReportsProgress() throws Exception {
		// 3000 bytes with a non-zero last byte show that the whole file arrives, tail included.
		byte[] data = new byte[3000];
		data[2999] = 7;
		Files.write(new File(folder.getRoot(), "pic.png").toPath(), data);
		final List<Object> progress = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				progress.add(msg.obj);
			}
		};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Returns png for pic.png. A name the server answers with 404 gives null.
		assertEquals("png", FileUtil.getFileFromServer("http://files.example/files/pic.png", "lucky/pic.png", handler));
		// Progress messages are queued on the main looper, so it must be idled before progress
		// holds them.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "lucky/pic.png").toPath()));
		// assertEquals with an Object compares with equals, so the last message's obj must be the
		// Integer 100.
		assertEquals(100, progress.get(progress.size() - 1));
		assertNull(FileUtil.getFileFromServer("http://files.example/files/missing.png", "lucky/missing.png", null));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed it returns the marker no.
		assertEquals("no", FileUtil.getFileFromServer("http://files.example/files/pic.png", "lucky/pic.png", null));
	}

	@Test
	public void bitmapIsSavedAsJpeg() throws Exception {
		File file = new File(folder.getRoot(), "img/today.jpg");
		assertTrue(FileUtil.saveBitmap2file(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), file.getPath()));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// FF D8 is the JPEG start-of-image marker, so this checks the encoded format and not only
		// the file name.
		assertEquals((byte) 0xFF, bytes[0]);
		assertEquals((byte) 0xD8, bytes[1]);
	}
}
