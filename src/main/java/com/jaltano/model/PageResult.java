package com.jaltano.model;

/**
 * One page of a paged list: the data and the token of the next page ("" when there is none).
 */
public class PageResult<T> {

    private final T data;

    private final String pageToken;

    public PageResult(T data, String pageToken) {
        this.data = data;
        this.pageToken = pageToken;
    }

    public T getData() {
        return data;
    }

    public String getPageToken() {
        return pageToken;
    }
}
