/*
 * Room entity for the LogViagem table, holding one position, speed and time per row.
 */
package com.example.truckconn.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

// Um registro por fix de GPS da viagem.
@Entity
public class LogViagem {
    /**
     * With autoGenerate, an id left at 0 tells Room to assign the next key on insert, so the
     * constructor never sets it.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public double latitude;
    public double longitude;
    public float velocidade; // km/h
    public long timestamp;

    public LogViagem(double latitude, double longitude, float velocidade, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.velocidade = velocidade;
        this.timestamp = timestamp;
    }
}
