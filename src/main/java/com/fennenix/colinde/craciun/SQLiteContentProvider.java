/*
 * Abstract ContentProvider base that holds a per-thread Boolean, which stays null until a thread
 * stores one.
 */
package com.fennenix.colinde.craciun;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionActive = 
            new ThreadLocal<Boolean>();

}
