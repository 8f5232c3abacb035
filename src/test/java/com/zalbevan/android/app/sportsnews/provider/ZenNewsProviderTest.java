/*
 * These tests drive the news provider only through the application's ContentResolver, with the
 * same URIs, selections and sort orders its callers use. Small helpers insert a row, read the
 * titles a query returns, or read the database file's stored version directly. An Observer
 * registered on the list URI records whether a write sent a change notification. Several tests
 * expect row ids to start at 1, so each test relies on starting with an empty database.
 */
package com.zalbevan.android.app.sportsnews.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalbevan.android.app.sportsnews.provider.ZenNewsDb.RssItemTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the provider, reached through the app's ContentResolver as its callers reach it. */
@RunWith(RobolectricTestRunner.class)
public class ZenNewsProviderTest {
	/**
	 * Points at the provider's database file so tests can open it directly, without going through
	 * the provider.
	 */
	private final File dbFile = RuntimeEnvironment.getApplication().getDatabasePath(ZenNewsDb.DB_FILE);
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Records whether any change notification arrived; the flag is only ever set, never cleared.
	 */
	private static class Observer extends ContentObserver {
		boolean changed;

		Observer() {
			// With no Handler, onChange runs on the thread that sends the notification, so the
			// flag can be checked straight after the write.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			changed = true;
		}
	}

	/**
	 * Because notifyForDescendants is false, this sees only notifications sent for the list URI
	 * itself, not for row URIs below it.
	 */
	private Observer watchList() {
		Observer observer = new Observer();
		resolver.registerContentObserver(RssItemTable.CONTENT_URI, false, observer);
		return observer;
	}

	private Uri insert(String title, String link, String pubDate) {
		ContentValues values = new ContentValues();
		values.put(RssItemTable.TITLE, title);
		values.put(RssItemTable.LINK, link);
		values.put(RssItemTable.PUB_DATE, pubDate);
		return resolver.insert(RssItemTable.CONTENT_URI, values);
	}

	/**
	 * Fails with an exception if the cursor has no TITLE column, so queries here must not use a
	 * projection that leaves it out.
	 */
	private List<String> titles(Uri uri, String selection, String sortOrder) {
		List<String> titles = new ArrayList<>();
		try (Cursor c = resolver.query(uri, null, selection, null, sortOrder)) {
			while (c.moveToNext()) {
				titles.add(c.getString(c.getColumnIndexOrThrow(RssItemTable.TITLE)));
			}
		}
		return titles;
	}

	private int storedVersion() {
		// Reads the database file's stored schema version directly, so the check does not depend
		// on what the provider reports.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return db.getVersion();
		}
	}

	@Test
	public void firstCallCreatesTheProviderAndItsTable() {
		// The first query is what opens the database and creates the table, so it returns an empty
		// list.
		assertEquals(0, titles(RssItemTable.CONTENT_URI, null, null).size());
		assertEquals(ZenNewsDb.DB_VERSION, storedVersion());
	}

	@Test
	public void insertReturnsTheNewRowsUriAndNotifies() {
		Observer observer = watchList();
		// On an empty table the first row gets id 1, so the returned URI is the list URI with "/1"
		// appended.
		assertEquals(RssItemTable.CONTENT_URI + "/1", insert("A", "http://x/a", "1").toString());
		assertTrue(observer.changed);
		assertEquals(RssItemTable.CONTENT_URI + "/2", insert("B", "http://x/b", "2").toString());
		// With no sort order given, B comes first because its pub date "2" is above A's "1".
		assertEquals(Arrays.asList("B", "A"), titles(RssItemTable.CONTENT_URI, null, null));
	}

	@Test
	public void insertOfAStoredLinkReturnsThatRowUnchanged() {
		// The apostrophe in the link checks that the lookup for an already stored link matches
		// text that contains a quote.
		Uri stored = insert("A", "http://x/it's", "1");
		assertEquals(stored, insert("Changed", "http://x/it's", "2"));
		assertEquals(Arrays.asList("A"), titles(RssItemTable.CONTENT_URI, null, null));
	}

	@Test
	public void insertWithoutALinkReturnsNull() {
		// An empty link stores nothing and gives no URI.
		assertNull(insert("A", "", "1"));
		assertEquals(0, titles(RssItemTable.CONTENT_URI, null, null).size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void insertOnAnIdUriThrows() {
		resolver.insert(ContentUris.withAppendedId(RssItemTable.CONTENT_URI, 1), new ContentValues());
	}

	@Test
	public void listPassesTheQueryThroughAndWatchesTheQueriedUri() {
		insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		try (Cursor c = resolver.query(RssItemTable.CONTENT_URI, new String[]{RssItemTable.TITLE},
				RssItemTable.LINK + " = ?", new String[]{"http://x/a"}, null)) {
			assertEquals(1, c.getColumnCount());
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("A", c.getString(0));
			// The cursor's notification URI is the URI that was queried, so observers of the list
			// hear about later changes.
			assertEquals(RssItemTable.CONTENT_URI, c.getNotificationUri());
		}
	}

	@Test
	public void listOrdersByNewestPubDateThenTitleUnlessTheCallerSorts() {
		insert("C", "http://x/c", "2");
		insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		// Pub dates 2, 1, 2 give B and C first, with B before C on the tie, and A last; an
		// explicit sort order replaces this default.
		assertEquals(Arrays.asList("B", "C", "A"), titles(RssItemTable.CONTENT_URI, null, null));
		assertEquals(Arrays.asList("C", "B", "A"), titles(RssItemTable.CONTENT_URI, null, RssItemTable.TITLE + " DESC"));
	}

	@Test
	public void limitGivesAtMostNRowsInTheListOrder() {
		insert("C", "http://x/c", "1");
		insert("A", "http://x/a", "3");
		insert("B", "http://x/b", "2");
		// The dates are 1, 3 and 2, so the newest two are A (3) and then B (2), in list order.
		assertEquals(Arrays.asList("A", "B"), titles(Uri.withAppendedPath(RssItemTable.CONTENT_URI, "limit/2"), null, null));
	}

	@Test
	public void readOneGivesThatItem() {
		insert("A", "http://x/a", "1");
		Uri b = insert("B", "http://x/b", "2");
		insert("C", "http://x/c", "3");
		assertEquals(Arrays.asList("B"), titles(b, null, null));
	}

	@Test
	public void minAndMaxGiveTheLowestAndHighestId() {
		insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "3");
		insert("C", "http://x/c", "2");
		// A has the lowest id, 1, and C the highest, 3, even though B has the newest pub date.
		assertEquals(Arrays.asList("A"), titles(RssItemTable.CONTENT_MIN_INDEX_URI, null, null));
		assertEquals(Arrays.asList("C"), titles(RssItemTable.CONTENT_MAX_INDEX_URI, null, null));
	}

	@Test
	public void typesAreDirForListsAndItemForOneRow() {
		assertEquals(RssItemTable.MIME_TYPE_MULTIPLE, resolver.getType(RssItemTable.CONTENT_URI));
		assertEquals(RssItemTable.MIME_TYPE_MULTIPLE, resolver.getType(Uri.withAppendedPath(RssItemTable.CONTENT_URI, "limit/5")));
		assertEquals(RssItemTable.MIME_TYPE_SINGLE, resolver.getType(ContentUris.withAppendedId(RssItemTable.CONTENT_URI, 7)));
		assertEquals(RssItemTable.MIME_TYPE_SINGLE, resolver.getType(RssItemTable.CONTENT_MIN_INDEX_URI));
		assertEquals(RssItemTable.MIME_TYPE_SINGLE, resolver.getType(RssItemTable.CONTENT_MAX_INDEX_URI));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownUriThrows() {
		// A "limit" segment with no number after it matches no known URI pattern.
		resolver.getType(Uri.withAppendedPath(RssItemTable.CONTENT_URI, "limit"));
	}

	@Test
	public void updateChangesTheSelectedRowsAndNotifies() {
		insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		insert("C", "http://x/c", "3");
		Observer observer = watchList();
		ContentValues read = new ContentValues();
		read.put(RssItemTable.IS_READ, 1);
		// Only B is left out by the selection, so two rows change and those two then read back as
		// read.
		assertEquals(2, resolver.update(RssItemTable.CONTENT_URI, read, RssItemTable.TITLE + " <> ?", new String[]{"B"}));
		assertEquals(Arrays.asList("C", "A"), titles(RssItemTable.CONTENT_URI, RssItemTable.IS_READ + " = 1", null));
		assertTrue(observer.changed);
	}

	@Test
	public void updateOfAnIdTouchesThatRowAloneThoughTheSelectionHasAnOr() {
		Uri a = insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		ContentValues read = new ContentValues();
		read.put(RssItemTable.IS_READ, 1);
		// On its own "OR 1" would match every row; a count of 1 shows that the id in the URI still
		// limits the update to row A.
		assertEquals(1, resolver.update(a, read, RssItemTable.TITLE + " = ? OR 1", new String[]{"A"}));
		assertEquals(Arrays.asList("A"), titles(RssItemTable.CONTENT_URI, RssItemTable.IS_READ + " = 1", null));
	}

	@Test
	public void deleteRemovesTheSelectedRowsAndNotifies() {
		insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		insert("C", "http://x/c", "3");
		Observer observer = watchList();
		assertEquals(2, resolver.delete(RssItemTable.CONTENT_URI, RssItemTable.TITLE + " <> ?", new String[]{"B"}));
		assertEquals(Arrays.asList("B"), titles(RssItemTable.CONTENT_URI, null, null));
		assertTrue(observer.changed);
	}

	@Test
	public void deleteOfAnIdTouchesThatRowAloneThoughTheSelectionHasAnOr() {
		Uri a = insert("A", "http://x/a", "1");
		insert("B", "http://x/b", "2");
		// As with update, the id in the URI limits the delete to A even though the selection is
		// always true.
		assertEquals(1, resolver.delete(a, RssItemTable.TITLE + " = ? OR 1", new String[]{"A"}));
		assertEquals(Arrays.asList("B"), titles(RssItemTable.CONTENT_URI, null, null));
	}

	@Test
	public void anOlderDatabaseIsOpenedWithItsTableCreatedAnewAndEmpty() {
		// The databases folder may not exist before anything has been opened, so it is created
		// before the file is written.
		dbFile.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)) {
			db.execSQL("CREATE TABLE RSS_ITEM (_id INTEGER PRIMARY KEY, TITLE TEXT, LINK TEXT)");
			db.execSQL("INSERT INTO RSS_ITEM (TITLE, LINK) VALUES (?, ?)", new Object[]{"A", "http://x/a"});
			// Version 4 is set so the file counts as older than ZenNewsDb.DB_VERSION when the
			// provider opens it.
			db.setVersion(4);
		}
		// The old table had no IS_READ column and did hold a row; a working filter on that column
		// returning no rows shows the table was rebuilt empty with the current columns.
		assertEquals(0, titles(RssItemTable.CONTENT_URI, RssItemTable.IS_READ + " IS NULL", null).size());
		assertEquals(ZenNewsDb.DB_VERSION, storedVersion());
	}
}
