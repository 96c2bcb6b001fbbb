// Stand-in for the phone's media store (authority "media"): indexes the real image, video, thumbnail and audio files it is given and answers queries on them.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tables by path: external/images/media, external/video/media, external/audio/media and
 * external/video/thumbnails; a trailing /<id> picks one row. insert() takes a row whose _data is an
 * existing file; as on a phone, _display_name, bucket_display_name (the file's folder) and
 * date_added are filled from the file when not given.
 * query() keeps the rows that match the selection (conditions "column = ?" joined by AND), sorts
 * them by the sort order ("column [ASC|DESC]", comma separated; none: by _id) and returns the
 * projected columns (none: all). An unknown column or selection form is refused, as SQLite would.
 */
public class MediaStoreStandIn extends ContentProvider {

	private static final List<String> MEDIA_COLUMNS = Arrays.asList("_id", "_data", "_display_name",
			"bucket_display_name", "date_added", "duration");
	private static final List<String> THUMB_COLUMNS = Arrays.asList("_id", "_data", "video_id", "kind");

	private final Map<String, List<ContentValues>> mTables = new LinkedHashMap<String, List<ContentValues>>();
	private long mNextId = 1;

	@Override
	public boolean onCreate() {
		for (String t : new String[] { "images/media", "video/media", "audio/media", "video/thumbnails" })
			mTables.put(t, new ArrayList<ContentValues>());
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		List<String> columns = columns(table);
		for (String key : values.keySet())
			if (!columns.contains(key))
				throw new IllegalArgumentException("no such column: " + key);
		File file = new File(String.valueOf(values.getAsString("_data")));
		if (!file.isFile())
			throw new IllegalArgumentException("not a file: " + file);
		ContentValues row = new ContentValues(values);
		long id = mNextId++;
		row.put("_id", id);
		if (columns == MEDIA_COLUMNS) {
			putIfAbsent(row, "_display_name", file.getName());
			putIfAbsent(row, "bucket_display_name", file.getParentFile().getName());
			putIfAbsent(row, "date_added", file.lastModified() / 1000);
		}
		mTables.get(table).add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		final List<String> columns = columns(table);
		String[] shown = projection == null ? columns.toArray(new String[0]) : projection;
		for (String c : shown)
			known(columns, c);

		// selection: "a = ?" terms joined by AND, each bound to the next argument
		List<String[]> terms = new ArrayList<String[]>();
		int arg = 0;
		if (selection != null && selection.trim().length() > 0) {
			for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
				String[] sides = term.split("=");
				if (sides.length != 2 || !sides[1].trim().equals("?"))
					throw new IllegalArgumentException("unsupported selection: " + selection);
				if (selectionArgs == null || arg >= selectionArgs.length)
					throw new IllegalArgumentException("missing argument for: " + term);
				terms.add(new String[] { known(columns, sides[0].trim()), selectionArgs[arg++] });
			}
		}
		String idPart = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;

		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (ContentValues row : mTables.get(table)) {
			boolean match = idPart == null || idPart.equals(row.getAsString("_id"));
			for (String[] t : terms)
				match &= t[1].equals(row.getAsString(t[0]));
			if (match)
				rows.add(row);
		}

		if (sortOrder != null && sortOrder.trim().length() > 0) {
			final List<String[]> keys = new ArrayList<String[]>();
			for (String key : sortOrder.trim().split("\\s*,\\s*")) {
				String[] parts = key.split("\\s+");
				if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("(?i)ASC|DESC")))
					throw new IllegalArgumentException("unsupported sort order: " + sortOrder);
				keys.add(new String[] { known(columns, parts[0]), parts.length == 2 ? parts[1].toUpperCase(Locale.ROOT) : "ASC" });
			}
			Collections.sort(rows, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues a, ContentValues b) {
					for (String[] k : keys) {
						int c = compareValues(a.get(k[0]), b.get(k[0]));
						if (c != 0)
							return k[1].equals("DESC") ? -c : c;
					}
					return 0;
				}
			});
		}

		MatrixCursor cursor = new MatrixCursor(shown, rows.size());
		for (ContentValues row : rows) {
			Object[] out = new Object[shown.length];
			for (int i = 0; i < shown.length; i++)
				out[i] = row.get(shown[i]);
			cursor.addRow(out);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	/** "content://media/external/video/media/3" -> "video/media" */
	private String table(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String table = seg.size() >= 3 && seg.get(0).equals("external") ? seg.get(1) + "/" + seg.get(2) : null;
		if (table == null || !mTables.containsKey(table))
			throw new IllegalArgumentException("unknown media URI: " + uri);
		return table;
	}

	private static List<String> columns(String table) {
		return table.endsWith("/thumbnails") ? THUMB_COLUMNS : MEDIA_COLUMNS;
	}

	private static String known(List<String> columns, String column) {
		if (!columns.contains(column))
			throw new IllegalArgumentException("no such column: " + column);
		return column;
	}

	private static void putIfAbsent(ContentValues row, String key, Object value) {
		if (row.get(key) == null)
			row.put(key, String.valueOf(value));
	}

	/** numbers by value, anything else as text; a missing value sorts first */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}
}
