/*
 * Room data access for trip logging: appends one LogViagem row per call, and returns the radars
 * that fall inside a latitude/longitude box.
 */
package com.example.truckconn.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppDao {
    @Insert
    void inserirLog(LogViagem log);

    /**
     * BETWEEN includes both bounds and matches nothing when a minimum is greater than its maximum,
     * so callers must pass each minimum first.
     */
    @Query("SELECT * FROM Radar WHERE latitude BETWEEN :minLat AND :maxLat AND longitude BETWEEN :minLon AND :maxLon")
    List<Radar> buscarRadaresProximos(double minLat, double maxLat, double minLon, double maxLon);
}
