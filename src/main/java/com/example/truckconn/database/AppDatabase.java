/*
 * Declares the Room database that holds the LogViagem and Radar tables in the file truckconn.db,
 * and hands out one shared instance per process through getInstance.
 */
package com.example.truckconn.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {LogViagem.class, Radar.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract AppDao appDao();

    // Double-checked locking: the volatile read skips the lock once the database exists, and the
    // second check inside the lock stops two threads that both saw null from building it twice.
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The context is used only on the call that builds the database; later calls
                    // return the existing instance whatever context they pass.
                    instance = Room.databaseBuilder(context, AppDatabase.class, "truckconn.db").build();
                }
            }
        }
        return instance;
    }
}
