package com.misavan.sjrcjf.biz;

import java.util.Observable;

/**
 * Tells its observers that patrol points wait in AppConstant.myQueue. Utils.sendReportNotice() reaches the newest
 * one, the one that the running HeartBeatService made.
 */
public class DataObervable extends Observable {
    private static DataObervable current;

    public DataObervable() {
        current = this;
    }

    public static void notice() {
        DataObervable observable = current;
        if (observable != null) {
            observable.setChanged();
            observable.notifyObservers();
        }
    }
}
