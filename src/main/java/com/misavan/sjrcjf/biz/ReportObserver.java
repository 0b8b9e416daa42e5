package com.misavan.sjrcjf.biz;

import com.misavan.sjrcjf.BuildConfig;
import com.misavan.sjrcjf.data.model.LocationModel;
import com.misavan.sjrcjf.utils.AppConstant;
import com.misavan.sjrcjf.utils.GsonUtils;
import com.misavan.sjrcjf.utils.OkHttpCallback;
import com.misavan.sjrcjf.utils.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** Posts the queued patrol points as JSON to the server's /app/v1/patrol/&lt;name&gt;. */
public class ReportObserver implements Observer {
    private final String name;

    public ReportObserver(String name) {
        this.name = name;
    }

    @Override
    public void update(Observable observable, Object arg) {
        List<LocationModel> points = new ArrayList<>();
        LocationModel point;
        while ((point = AppConstant.myQueue.poll()) != null) {
            points.add(point);
        }
        if (points.isEmpty()) {
            return;
        }
        OkHttpUtils.getInstance().post(BuildConfig.REQUEST_URL + "/app/v1/patrol/" + name, GsonUtils.objToStr(points), new OkHttpCallback());
    }
}
