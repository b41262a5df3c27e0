/*
 * An abstract ContentProvider base that keeps a transaction flag for each thread.
 */
package com.mivorio.dev628657.app675029;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
