/*
 * Holds the parsed reply of a search call: a success flag, a message, optional pagination and a
 * tags map of extra values that starts empty. addTag returns the same instance so that calls can
 * be chained.
 */
package com.jalrelia.gaia.biz.elastic;

import java.util.HashMap;
import java.util.Map;

/**
 * @description ES查询结果
 */
public class ESResult {

    private boolean success;
    private String message;
    /**
     * Named values from the reply; ESSearchExecutor reads the result rows from the "list" entry.
     */
    private Map<String, Object> tags = new HashMap<>();
    private ESPagination pagination;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ESResult addTag(String key, Object value) {
        tags.put(key, value);
        return this;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public ESPagination getPagination() {
        return pagination;
    }

    public void setPagination(ESPagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Returns null for a missing key, the same as for a key stored with a null value.
     */
    public Object getTag(String tagName) {
        return tags.containsKey(tagName) ? tags.get(tagName) : null;
    }
}
