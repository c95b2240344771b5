/*
 * Checks that a new store reads 0, that an updated count reads back at once, and that it survives
 * closing one DBHandler and opening another on the same context.
 */
package com.calvafen.zhichang.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The one stored number, kept across reopening the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

	@Test
	public void countIsStoredAcrossReopening() {
		Context context = RuntimeEnvironment.getApplication();
		DBHandler db = new DBHandler(context);
		assertEquals(0, db.getCount());
		db.updateCount(41);
		assertEquals(41, db.getCount());
		db.close();

		DBHandler reopened = new DBHandler(context);
		assertEquals(41, reopened.getCount());
		reopened.close();
	}
}
