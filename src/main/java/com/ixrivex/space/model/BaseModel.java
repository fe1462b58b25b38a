/*
 * Base model whose constructor captures RM.M()'s database and the current activity's
 * ContentResolver for subclasses; an activity must exist at construction.
 */
package com.ixrivex.space.model;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;

import com.ixrivex.space.data.RM;
import com.ixrivex.space.util.AppManager;

public class BaseModel {
    protected SQLiteDatabase db;
    protected ContentResolver resolver;
    protected BaseModel(){
        this.db = RM.M().getDb();
        this.resolver = AppManager.M().currentActivity().getContentResolver();
    }

}
