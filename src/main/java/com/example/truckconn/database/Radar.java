package com.example.truckconn.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

// Radar de velocidade; a tabela é preenchida com os dados que o app recebe.
@Entity
public class Radar {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public double latitude;
    public double longitude;
    public int velocidadeLimite; // km/h
}
