/*
 * Checks the message screen against the test host and files under the ehome folder on external
 * storage. Reading fetches both message folders, drops local files the host no longer holds, and
 * lists the rest as numbered rows. Opening a row shows its text or its text and image. A message
 * the host pushes unasked is saved and listed on the management-room tab.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MessagesTest extends AppTestBase {
	/**
	 * All message files live under ehome/ on external storage, in one subfolder per folder type.
	 */
	private static File ehome(String path) {
		return new File(Environment.getExternalStorageDirectory(), "ehome/" + path);
	}

	/**
	 * Each adapter item is a map whose "name" entry holds the row label, a two-digit number and
	 * the file name.
	 */
	private static String row(Ehome_msg screen, int i) {
		ListView list = (ListView) screen.findViewById(R.id.filelistView);
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString();
	}

	@Test
	public void readFetchesBothFoldersShowsTextAndImageItemsAndListsAPush() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		// A message the host no longer holds is dropped when its folder is listed.
		ehome("bulletin").mkdirs();
		Files.write(ehome("bulletin/old.txt").toPath(), "old".getBytes());
		connect("5678");
		home.findViewById(R.id.MainBtnMsg).performClick();
		Ehome_msg screen = startNext(Ehome_msg.class);
		// Before reading, the list shows only the local file.
		assertEquals("01, old.txt", row(screen, 0));

		screen.findViewById(R.id.Msg_msgRead).performClick();
		// Reading is done once both fetched files exist, sendonetimeMsg is cleared and the read
		// button is enabled again.
		waitFor(() -> ehome("mngroommsg/fee.txt").exists() && ehome("bulletin/idx/notice.txt").exists()
				&& !LinphoneActivity.sendonetimeMsg && screen.findViewById(R.id.Msg_msgRead).isEnabled());
		assertFalse(ehome("bulletin/old.txt").exists());
		assertEquals(2, ((ListView) screen.findViewById(R.id.filelistView)).getAdapter().getCount());
		assertEquals("01, water.txt", row(screen, 0));
		assertEquals("02, notice.idx", row(screen, 1));
		// The bulletin's image must match the stub photo byte for byte, so the transfer is checked
		// in full.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/ehome-host/photo.png").toPath()),
				Files.readAllBytes(ehome("bulletin/idx/notice.png").toPath())));

		ListView list = (ListView) screen.findViewById(R.id.filelistView);
		// Each click passes a view built by the adapter for that position, as a real tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("Water is off on Friday from 9 to 12.\n", ((TextView) screen.findViewById(R.id.MsgText)).getText().toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("New parking rules, see the photo.\n", ((TextView) screen.findViewById(R.id.MsgText1)).getText().toString());
		assertTrue(screen.findViewById(R.id.MsgimageView).getBackground() instanceof android.graphics.drawable.BitmapDrawable);

		// The management-room tab, then a message the host pushes unasked.
		screen.findViewById(R.id.Msg_mngroommsg).performClick();
		idle();
		assertEquals("01, fee.txt", row(screen, 0));
		// The pushed message goes first in the list and is written to mngroommsg with the text
		// sent.
		host.operator("message 1 lift.txt Lift maintenance on Monday.");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("01, lift.txt", row(screen, 0));
		assertEquals("Lift maintenance on Monday.", new String(Files.readAllBytes(ehome("mngroommsg/lift.txt").toPath())));
	}
}
