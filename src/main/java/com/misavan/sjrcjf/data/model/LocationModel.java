package com.misavan.sjrcjf.data.model;

/** One patrol point as the server reads it. */
public class LocationModel {
    private int course;
    private String latitude;
    private String longitude;
    private int speed;
    private String time;

    public void setCourse(int course) {
        this.course = course;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
