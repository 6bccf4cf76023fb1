/*
 * Keeps the APN rows as a list of column maps behind one lock, since every method that reads or
 * changes them is synchronized, with ids from a counter and the selected row tracked by id alone.
 * onCreate calls restore, which adds the shipped row through insert, so that row gets id 1 and its
 * id becomes the selection. query, update and delete share select to pick rows, after first
 * handling preferapn and restore themselves.
 */
package com.ralravex.dashcam.device.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's APN store (the telephony provider, content://telephony/carriers, authority "telephony"), in
 * memory: carriers and carriers/current hold the rows, carriers/preferapn the selected one (apn_id),
 * carriers/&lt;id&gt; one row. It holds the APN the device ships for the SIM's operator ("internet", for
 * mobile data and assisted GNSS), selected as the platform's data connection selects it; deleting
 * carriers/restore puts that back. Selections are of the form "column=?".
 */
public class HostApnStore extends ContentProvider {
    /**
     * Each row maps column names to values; insert adds _id as an Integer.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * A String when set by restore, or whatever update was given as apn_id; it is compared through
     * String.valueOf, so either type matches. Null means nothing is selected.
     */
    private Object preferredId;
    private int nextId = 1;

    @Override
    public synchronized boolean onCreate() {
        restore();
        return true;
    }

    /** The shipped APN list for the SIM's operator, its APN selected. */
    private void restore() {
        rows.clear();
        nextId = 1;
        preferredId = null;
        String numeric = getContext().getSystemService(TelephonyManager.class).getSimOperator();
        // The numeric must split into a three-digit MCC and an MNC, so "310260" gives mcc "310"
        // and mnc "260"; anything shorter leaves the store empty and nothing selected.
        if (numeric == null || numeric.length() < 5) {
            return;
        }
        ContentValues shipped = new ContentValues();
        shipped.put("name", "Internet");
        shipped.put("apn", "internet");
        shipped.put("type", "default,supl");
        shipped.put("numeric", numeric);
        shipped.put("mcc", numeric.substring(0, 3));
        shipped.put("mnc", numeric.substring(3));
        shipped.put("carrier_enabled", 1);
        shipped.put("edited", 0);
        preferredId = insert(Uri.parse("content://telephony/carriers"), shipped).getLastPathSegment();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Yields the row whose _id equals the selection, or nothing when the selection is unset or
        // its row was deleted.
        if ("preferapn".equals(uri.getLastPathSegment())) {
            for (Map<String, Object> row : rows) {
                if (String.valueOf(row.get("_id")).equals(String.valueOf(preferredId))) {
                    found.add(row);
                }
            }
        } else {
            found = select(uri, selection, args);
        }
        // Columns a row lacks come back as null; the projection must not be null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        // Ids keep rising after deletes and start again at 1 only in restore.
        int id = nextId++;
        row.put("_id", id);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        if ("preferapn".equals(uri.getLastPathSegment())) {
            // Only the selection changes; whether a row has that id is not checked.
            preferredId = values.get("apn_id");
            return 1;
        }
        List<Map<String, Object>> found = select(uri, selection, args);
        for (Map<String, Object> row : found) {
            for (String key : values.keySet()) {
                row.put(key, values.get(key));
            }
        }
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Returns the number of rows held before the reset, not the number removed.
        if ("restore".equals(uri.getLastPathSegment())) {
            int deleted = rows.size();
            restore();
            return deleted;
        }
        List<Map<String, Object>> found = select(uri, selection, args);
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        String column = null;
        String value = null;
        // A numeric last segment such as carriers/3 takes priority over any selection; a selection
        // is read as "column=?" with only args[0] used.
        if (last != null && last.matches("\\d+")) {
            column = "_id";
            value = last;
        } else if (selection != null) {
            column = selection.substring(0, selection.indexOf('=')).trim();
            value = args[0];
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // With no column every row matches; values compare as strings, so "3" matches an _id
            // of Integer 3.
            if (column == null || value.equals(String.valueOf(row.get(column)))) {
                found.add(row);
            }
        }
        return found;
    }
}
