/*
 * Holds one tracked vehicle's last known state, mapped by ORMLite to the Car table and passed
 * between Android components as a Parcelable. Car(Parcel) and writeToParcel move every field by
 * position, so both must list them in the same order and with the same types. Several getters
 * normalize stored strings, turning a literal "null" or an empty value into a default.
 * writeToParcel goes through those getters, so a Car rebuilt from a parcel can hold defaults where
 * the original held null or empty text.
 */
package com.zenrania.android.gpstrackingapp.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Each annotated field maps to the named column; CarDao filters on the api_key column and sorts on
 * created_at.
 */
@DatabaseTable(tableName = "Car")
public class Car implements Parcelable {
    /**
     * Rebuilds a Car through the Parcel constructor, which reads values in the order writeToParcel
     * wrote them.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {

        @Override
        public Car createFromParcel(Parcel source) {
            return new Car(source);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * Row key assigned by ORMLite on insert (generatedId = true), so it stays 0 until the Car is
     * first saved. CarDao's createOrUpdate matches rows on this key, not on _id.
     */
    @DatabaseField(columnName = "generated_id", generatedId = true)
    private int generatedId;

    /**
     * Vehicle id as a plain column with no key or uniqueness rule, separate from generatedId.
     */
    @DatabaseField(columnName = "_id")
    private int id;

    @DatabaseField(columnName = "onoff")
    private String onoff;

    @DatabaseField(columnName = "plate")
    private String plate;

    @DatabaseField(columnName = "model")
    private String model;

    @DatabaseField(columnName = "last_report")
    private String lastReport;

    @DatabaseField(columnName = "time_local")
    private String timeLocal = null;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "image")
    private String image;

    @DatabaseField(columnName = "fecha")
    private int fecha;

    @DatabaseField(columnName = "tipo_vehiculo")
    private int tipovehiculo;

    @DatabaseField(columnName = "google_lat")
    private double googleLat;

    @DatabaseField(columnName = "google_long")
    private double googleLong;

    @DatabaseField(columnName = "speed")
    private double speed;

    @DatabaseField(columnName = "online")
    private boolean isOnline;

    /**
     * Set to the current time by the no-argument constructor and used by CarDao to sort newest
     * first. writeToParcel calls getTime() on it, so it must be non-null before parceling.
     */
    @DatabaseField(columnName = "created_at")
    private Date createdAt;

    @DatabaseField(columnName = "course")
    private int course;

    /**
     * Owner key that CarDao.findByApiKey filters on.
     */
    @DatabaseField(columnName = "api_key")
    private String userApiKey;

    @DatabaseField(columnName = "tipodata")
    private String tipodata;

    @DatabaseField(columnName = "ignition")
    private String ignition;

    @DatabaseField(columnName = "acc")
    private String acc;

    @DatabaseField(columnName = "satellites")
    private String satellites;

    @DatabaseField(columnName = "intervalomantentamiento")
    private String intervalomantentamiento;

    @DatabaseField(columnName = "gpspassword")
    private String gpspassword;

    @DatabaseField(columnName = "telefono")
    private String telefono;

    @DatabaseField(columnName = "oil")
    private String oil;

    @DatabaseField(columnName = "antena")
    private String antena;
    @DatabaseField(columnName = "bateria")
    private String bateria;
    @DatabaseField(columnName = "bloqueio")
    private int bloqueio;

    @DatabaseField(columnName = "tipogps")
    private String tipogps;

    /**
     * ORMLite builds loaded rows through this no-argument constructor and then assigns fields from
     * the columns.
     */
    public Car() {
        createdAt = new Date(); //now
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one must be
     * added at the same place in the other, or every later value lands in the wrong field.
     */
    public Car(Parcel src) {
        generatedId = src.readInt();
        id = src.readInt();
        plate = src.readString();
        model = src.readString();
        lastReport = src.readString();
        timeLocal = src.readString();
        address = src.readString();
        image = src.readString();
        fecha = src.readInt();
        tipovehiculo = src.readInt();
        googleLat = src.readDouble();
        googleLong = src.readDouble();
        speed = src.readDouble();
        // The boolean travels as an int: 1 for online, 0 otherwise.
        isOnline = src.readInt() == 1;
        userApiKey = src.readString();
        satellites = src.readString();
        antena = src.readString();
        course = src.readInt();
        bateria = src.readString();
        tipogps = src.readString();
        tipodata = src.readString();
        onoff = src.readString();
        ignition = src.readString();
        acc = src.readString();
        intervalomantentamiento = src.readString();
        gpspassword = src.readString();
        telefono = src.readString();
        oil = src.readString();
        // createdAt travels as epoch milliseconds from Date.getTime().
        createdAt = new Date(src.readLong());
        bloqueio = src.readInt();

    }


    public int getFecha() {
        return fecha;
    }

    public int getCourse() {
        return course;
    }

    public int getBloqueio() {
        return bloqueio;
    }

    public void setGoogleLat(double googleLat) {
        this.googleLat = googleLat;
    }

    public void setBloqueio(int bloqueio) {
        this.bloqueio = bloqueio;
    }

    public void setUserApiKey(String userApiKey) {

        this.userApiKey = userApiKey;

    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getUserApiKey() {
        return userApiKey;
    }

    public void setGoogleLong(double value) {
        googleLong = value;
    }

    public void setId(int value) {
        id = value;
    }

    public void setPlate(String value) {
        plate = value;
    }

    public int getId() {
        return id;
    }

    public void setSpeed(double value) {
        speed = value;
    }

    public void setTipovehiculo(int value) {
        tipovehiculo = value;
    }

    public void setModel(String value) {
        model = value;
    }

    public String getPlate() {
        return plate;
    }

    public void setFecha(int value) {
        fecha = value;
    }

    public void setLastReport(String value) {
        lastReport = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getModel() {
        return model;
    }

    //Course
    public void setCourse(int value) {
        course = value;
    }

    public void setTimeLocal(String value) {
        timeLocal = value;
    }

    public String getLastReport() {
        return lastReport;
    }

    public void setAddress(String value) {
        address = value;
    }

    public String getTimeLocal() {
        return timeLocal;
    }

    //satellite
    public void setSatellites(String value) {
        satellites = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAntena(String antena) {
        this.antena = antena;
    }

    /**
     * Turns the text "null" into "0" and stores it back into the field, so the first call changes
     * the Car's state. A real null is returned unchanged.
     */
    public String getSatellites() {
        if (satellites != null) {
            if (satellites.equals("null")) {
                satellites = "0";
            }
        }

        return satellites;
    }


    public void setBateria(String value) {
        bateria = value;
    }

    public String getAntena() {
        return antena;
    }

    public void setTipogps(String value) {
        tipogps = value;
    }


    /**
     * Returns the stored text unless it is null or the literal "null"; in those cases the field is
     * set to null and null is returned.
     */
    public String getBateria() {


        if (bateria != null && !bateria.equals("null")) {

            return bateria;

        } else {
            bateria = null;
            return bateria;
        }
    }

    public void setTipodata(String value) {
        tipodata = value;
    }

    /**
     * Returns "-1" for null or empty, without changing the field.
     */
    public String getTipogps() {
        if (tipogps != null) {
            if (tipogps.isEmpty()) {
                return "-1";
            }
            return tipogps;
        } else return "-1";
    }

    public void setAcc(String value) {
        acc = value;
    }

    public String getTipodata() {
        return tipodata;
    }

    public void setIgnition(String value) {
        ignition = value;
    }

    /**
     * TextUtils.isEmpty covers both null and "", and both read as "0".
     */
    public String getIgnition() {
        if (TextUtils.isEmpty(ignition)) {
            return "0";
        } else

            return ignition;
    }

    //imagenes
    public void setImage(String value) {
        image = value;
    }

    public String getAcc() {
        return acc;
    }

    public void setIntervalomantentamiento(String value) {
        intervalomantentamiento = value;
    }

    public String getImage() {
        return image;
    }

    public void setGpspassword(String value) {
        gpspassword = value;
    }

    public int getTipovehiculo() {
        return tipovehiculo;
    }

    public void setTelefono(String value) {
        telefono = value;
    }

    public String getIntervalomantentamiento() {
        return intervalomantentamiento;
    }

    public void setOil(String value) {
        oil = value;
    }

    public String getGpspassword() {
        return gpspassword;
    }

    public void setOnoff(String value) {
        onoff = value;
    }

    public String getTelefono() {
        return telefono;
    }


    @Override
    public String toString() {
        // Built from model and the online flag, e.g. model "Truck" offline gives "Truck
        // (offline)"; a null model prints as "null".
        return getModel() + (isOnline() ? " (online)" : " (offline)");
    }

    public String getOil() {
        return oil;
    }

    /**
     * Null or empty reads as "-1".
     */
    public String getOnoff() {
        if (!TextUtils.isEmpty(onoff)) return onoff;
        return "-1";
    }

    public double getGoogleLat() {
        return googleLat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read in Car(Parcel)
        dest.writeInt(generatedId);
        dest.writeInt(getId());
        dest.writeString(getPlate());
        dest.writeString(getModel());
        dest.writeString(getLastReport());
        // Written as "" rather than null, so a parceled null timeLocal comes back as an empty
        // string.
        dest.writeString(timeLocal == null ? "" : timeLocal);
        dest.writeString(getAddress());
        dest.writeString(getImage());
        dest.writeInt(getFecha());
        dest.writeInt(getTipovehiculo());
        dest.writeDouble(getGoogleLat());
        dest.writeDouble(getGoogleLong());
        dest.writeDouble(getSpeed());
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeString(getUserApiKey());
        // From here on the values go through the normalizing getters. Satellites "null" becomes
        // "0", bateria "null" becomes null, tipogps and onoff fall back to "-1", and ignition
        // falls back to "0".
        dest.writeString(getSatellites());
        dest.writeString(getAntena());
        dest.writeInt(getCourse());
        dest.writeString(getBateria());
        dest.writeString(getTipogps());
        dest.writeString(getTipodata());
        dest.writeString(getOnoff());
        dest.writeString(getIgnition());
        dest.writeString(getAcc());
        dest.writeString(getIntervalomantentamiento());
        dest.writeString(getGpspassword());
        dest.writeString(getTelefono());
        dest.writeString(getOil());
        dest.writeLong(createdAt.getTime());
        dest.writeInt(getBloqueio());
    }


    public double getGoogleLong() {
        return googleLong;
    }

    public double getSpeed() {
        return speed;
    }

    public boolean isOnline() {
        return this.isOnline;
    }
}
