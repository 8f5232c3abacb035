/*
 * Serves the RSS_ITEM table of a SQLite database through content URIs. A static UriMatcher maps
 * each of the five paths from ZenNewsDb to a code, and getType, query, insert, update and delete
 * switch on that code, throwing IllegalArgumentException for any other URI. onCreate opens the
 * database once and keeps it in the static mDb, which every operation uses, so none of them can
 * work before onCreate has run. Inserting a new row, and every update or delete, notifies the
 * collection and limit URIs so that observing cursors can reload.
 */
package com.zalbevan.android.app.sportsnews.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalbevan.android.app.sportsnews.Config;

public class ZenNewsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zalbevan.android.app.nfl.jetsnews.provider";
	private static final String TAG = ZenNewsProvider.class.getSimpleName();
	/**
	 * Codes returned by URI_MATCHER; an unregistered URI yields NO_MATCH, which each switch sends
	 * to its throwing default branch.
	 */
	private static final int TYPE_RSSITEM_MULTI = 0;
	private static final int TYPE_RSSITEM_SINGLE = 1;
	private static final int TYPE_RSSITEM_MULTI_LIMIT = 2;
    private static final int TYPE_RSSITEM_MIN = 3;
    private static final int TYPE_RSSITEM_MAX = 4;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MULTIPLE, TYPE_RSSITEM_MULTI);
		// Because # matches digits only, rssitems/42 is a single item while rssitems/min and
		// rssitems/max fall to their own literal patterns.
		URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_SINGLE, TYPE_RSSITEM_SINGLE);
		URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MULTIPLE_LIMIT, TYPE_RSSITEM_MULTI_LIMIT);
		URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MIN_INDEX, TYPE_RSSITEM_MIN);
		URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MAX_INDEX, TYPE_RSSITEM_MAX);
	}

	/**
	 * Set in onCreate and shared by all instances and operations; it stays null until then.
	 */
	public static SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// The first getWritableDatabase call creates the file through the helper's onCreate, or
		// runs onUpgrade when the stored version is below DB_VERSION.
		mDb = new DatabaseHelper(getContext()).getWritableDatabase();
		return (mDb != null);
	}

	@Override
	public String getType(Uri uri) {
		String ret = null;
		switch (URI_MATCHER.match(uri)) {
		// Min and max return a single-item type because their queries are capped at one row.
		case TYPE_RSSITEM_SINGLE:
        case TYPE_RSSITEM_MIN:
        case TYPE_RSSITEM_MAX:
			ret = ZenNewsDb.RssItemTable.MIME_TYPE_SINGLE;
			break;
		case TYPE_RSSITEM_MULTI:
        case TYPE_RSSITEM_MULTI_LIMIT:
			ret = ZenNewsDb.RssItemTable.MIME_TYPE_MULTIPLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI + " + uri);
		}
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String limit = null;
        String sort;
		switch (URI_MATCHER.match(uri)) {
		case TYPE_RSSITEM_SINGLE:
			qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
			// For rssitems/42 the path segments are ["rssitems", "42"], so get(1) is the id,
			// already limited to digits by the matcher.
			qb.appendWhere(ZenNewsDb.RssItemTable._ID + " = " + uri.getPathSegments().get(1));
            sort = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
			break;
		case TYPE_RSSITEM_MULTI:
			qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
            sort = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
			break;
		case TYPE_RSSITEM_MULTI_LIMIT:
            qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
			// For rssitems/limit/10 the segments are ["rssitems", "limit", "10"], so the limit is
			// "10".
			limit = uri.getPathSegments().get(2);
			if (Config.DEBUG) {
				Log.d(TAG, "[query] multi query w/ limit, limit = " + limit);
			}
            sort = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
			break;
		case TYPE_RSSITEM_MIN:
			qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
            // Lowest _ID first, capped at one row, returns the row with the smallest id.
            limit = "1";
            sort = ZenNewsDb.RssItemTable.SORT_ORDER_ID_ASC;
            break;
        case TYPE_RSSITEM_MAX:
            qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
            limit = "1";
            sort = ZenNewsDb.RssItemTable.SORT_ORDER_ID_DESC;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI + " + uri);
		}

        // A caller's sortOrder replaces the default for every URI, including min and max; there it
        // changes which single row comes back.
        if (!TextUtils.isEmpty(sortOrder)) {
            sort = sortOrder;
        }

		Cursor c = qb.query(mDb,
                projection, selection, selectionArgs,
                null, null, sort, limit);
		// Ties the cursor to the requested URI so that notifyChange on that URI reaches its
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		ContentValues values;
		// Works on a copy, or on an empty set when null, so the caller's values are not altered.
		if (contentValues == null) {
			values = new ContentValues();
		} else {
			values = new ContentValues(contentValues);
		}
		// The starting 0 means an empty or missing LINK skips the lookup and the insert, and null
		// is returned. A link already stored as row 7 returns .../rssitems/7 without inserting or
		// notifying. An unknown link yields -1 and triggers the insert.
		long rowId = 0;
		switch (URI_MATCHER.match(uri)) {
		case TYPE_RSSITEM_MULTI:
            String linkUrl = values.getAsString(ZenNewsDb.RssItemTable.LINK);
			if (!TextUtils.isEmpty(linkUrl)) {
				rowId = findArticleByLink(linkUrl);
            }
			if (rowId < 0) {
				rowId = mDb.insert(ZenNewsDb.RssItemTable.TABLE_NAME, "", values);
				notifyQueryUris();
            }

            Uri url;
			// mDb.insert returns -1 on failure, which also leads to null here.
			if (rowId > 0) {
                url = ContentUris.withAppendedId(ZenNewsDb.RssItemTable.CONTENT_URI, rowId);
            } else {
                url = null;
            }
			return url;
		default:
			throw new IllegalArgumentException("Unknown URI + " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int ret = 0;
		switch (URI_MATCHER.match(uri)) {
		case TYPE_RSSITEM_MULTI:
			ret = mDb.update(
					ZenNewsDb.RssItemTable.TABLE_NAME, values, 
					selection, selectionArgs);
			break;
		case TYPE_RSSITEM_SINGLE:
			// For rssitems/42 with selection "IS_READ=?", the clause becomes "_id=42 AND
			// (IS_READ=?)", and selectionArgs bind to the caller's placeholders.
			StringBuilder where = new StringBuilder(ZenNewsDb.RssItemTable._ID);
			where.append("=").append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(selection)) {
				where.append(" AND (").append(selection).append(")");
			}
			ret = mDb.update(ZenNewsDb.RssItemTable.TABLE_NAME,
					values, where.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI + " + uri);
		}
		// Observers are notified even when no rows changed.
		notifyQueryUris();
		return ret;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		switch (URI_MATCHER.match(uri)) {
		case TYPE_RSSITEM_MULTI:
			// A null selection deletes every row in the table.
			ret = mDb.delete(
					ZenNewsDb.RssItemTable.TABLE_NAME,
					selection, 
					selectionArgs);
			break;
		case TYPE_RSSITEM_SINGLE:
			StringBuilder where = new StringBuilder(ZenNewsDb.RssItemTable._ID);
			where.append("=").append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(selection)) {
				where.append(" AND (").append(selection).append(")");
			}
			ret = mDb.delete(ZenNewsDb.RssItemTable.TABLE_NAME,
					where.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI + " + uri);
		}
		notifyQueryUris();
		return ret;
	}

	/**
	 * Returns the _ID of the first row whose LINK equals linkUrl, or -1 when there is none; the
	 * UNIQUE constraint allows at most one match.
	 */
	private long findArticleByLink(final String linkUrl) {
		long id = -1;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
		qb.appendWhere(ZenNewsDb.RssItemTable.LINK + " = ");
		// Quotes the link as a SQL string literal, doubling any single quotes inside it.
		qb.appendWhereEscapeString(linkUrl);

		Cursor c = qb.query(mDb,
                new String[]{ZenNewsDb.RssItemTable._ID},
				null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(c.getColumnIndex(ZenNewsDb.RssItemTable._ID));
			}
			c.close();
		}
		return id;
	}

	/**
	 * Notifies both URIs that collection and limit queries register their cursors on.
	 */
	private void notifyQueryUris() {
		ContentResolver r = getContext().getContentResolver();
		r.notifyChange(ZenNewsDb.RssItemTable.CONTENT_URI, null);
		r.notifyChange(ZenNewsDb.RssItemTable.CONTENT_LIMIT_URI, null);
	}

	/**
	 * The database helper class to manage database creation and upgrading.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, ZenNewsDb.DB_FILE, null, ZenNewsDb.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file has no table yet, through the first
			// getWritableDatabase call.
			if (Config.INFO) {
				Log.i(TAG, "[DatabaseHelper.onCreate()]");
			}
			db.execSQL(ZenNewsDb.RssItemTable.CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rows are kept only on an upgrade from exactly 2 to 3; with DB_VERSION at 5,
			// newVersion is 5, so any upgrade drops RSS_ITEM, recreates it empty and discards
			// stored items.
			if (newVersion == 3 && oldVersion == 2) {
				db.execSQL("DELETE FROM " + ZenNewsDb.RssItemTable.TABLE_NAME);
				if (Config.INFO) {
					Log.i(TAG, "[DatabaseHelper.onUpgrade()] v2 -> v3 purge table rows in " + ZenNewsDb.RssItemTable.TABLE_NAME);
				}
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + ZenNewsDb.RssItemTable.TABLE_NAME);
				onCreate(db);
				if (Config.INFO) {
					Log.i(TAG, "[DatabaseHelper.onUpgrade()] v1 -> v3 drop table " + ZenNewsDb.RssItemTable.TABLE_NAME);
				}
			}
		}
	}
}
