package com.misavan.sjrcjf.data.model;

/** The server's answer, with its payload in data. */
public class ResultModel<T> {
    private T data;

    public T getData() {
        return data;
    }
}
