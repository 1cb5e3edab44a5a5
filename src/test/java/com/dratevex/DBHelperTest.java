/*
 * Checks DBHelper's favourites under Robolectric: rows are inserted, looked up by code, listed by
 * created time, read back by id and deleted, and a row is read again after endContext.
 */
package com.dratevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * Runs after each test, even one stopped by a failed assertion, so endContext is always
	 * called.
	 */
	@After
	public void close() {
		DBHelper.endContext();
	}

	/**
	 * Stores the same string as code and query, so isExistCode and getCast both find the row;
	 * returns the id that insert gives.
	 */
	long add(String query, String created) {
		ContentValues cvs = new ContentValues();
		cvs.put(DBHelper.FAV_CODE, query);
		cvs.put(DBHelper.FAV_QUERY, query);
		cvs.put("created", created);
		return DBHelper.getDBHelper().insert(cvs);
	}

	@Test
	public void favouritesAreStoredListedOldestFirstAndDeleted() {
		DBHelper.prepareContext(RuntimeEnvironment.getApplication());
		long later = add("shuangyu", "2026-12-15 10:00:00");
		long earlier = add("baiyang", "2026-12-14 10:00:00");

		// The lookup must pass with padding spaces and mixed case, so isExistCode trims and
		// ignores case.
		assertTrue(DBHelper.getDBHelper().isExistCode(" ShuangYu "));
		Cursor cursor = DBHelper.getDBHelper().queryForcase();
		// baiyang was inserted second but created earlier, so it comes first. Calling getString
		// with no move shows the cursor is already on its first row.
		assertEquals(2, cursor.getCount());
		assertEquals("baiyang", cursor.getString(cursor.getColumnIndex(DBHelper.FAV_QUERY)));
		assertEquals("shuangyu", DBHelper.getDBHelper().getCast(later));

		DBHelper.getDBHelper().deleteCast(later);
		assertFalse(DBHelper.getDBHelper().isExistCode("shuangyu"));
		assertEquals("baiyang", DBHelper.getDBHelper().getCast(earlier));

		// Reopened after endContext.
		DBHelper.endContext();
		assertEquals("baiyang", DBHelper.getDBHelper().getCast(earlier));
	}
}
