/*
 * Runs a search over HTTP and maps the hits to beans of the requested class. The URL is built from
 * the object's systemObject base address, its objectCode as the index name, and the builder's
 * paging. The builder's parameters are sent as a JSON body, and the reply is parsed into ESResult.
 * Rows come from the "list" tag and are copied into new mapClazz instances. The reply's pagination
 * count is written back onto the builder's RowBoundsEx, so the caller can read the total row count
 * there.
 */
package com.jalrelia.gaia.biz.elastic;

import com.google.gson.Gson;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * @description ElasticSearch查询执行器
 */
public final class ESSearchExecutor<T> {

    private static final Logger logger = Logger.getLogger(ESSearchExecutor.class);

    public List<T> queryESIndex(SysObjectsEntity soe, Class<T> mapClazz, SystemObjectServiceBuilder builder) throws Exception {
        HttpURLConnection conn = null;
        PrintWriter writer = null;
        List<T> listOfResult = new ArrayList<>();
        try {
            String indexName = soe.getObjectCode();
            RowBoundsEx rowBounds = builder.getRowBounds();
            // With no paging on the builder, the first page of DEFAULT_PAGE_SIZE rows is
            // requested.
            if (rowBounds == null) {
                rowBounds = new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
            }
            // For example, base B, code orders, page 0 and size 20 give
            // B/index/orders/search?index=0&size=20.
            URL url = new URL(String.format("%s/index/%s/search?index=%d&size=%d", soe.getSystemObject(), indexName, rowBounds.getPageIndex(), rowBounds.getPageSize()));
            if (logger.isDebugEnabled()) {
                logger.debug("send to " + url);
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestMethod("POST");
            // Connecting and reading are each limited to 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The body must be written and the writer closed before getResponseCode, because
            // reading the code is what sends the request.
            writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            Gson gson = new Gson();
            String postBody = gson.toJson(builder.getParameters());
            if (logger.isDebugEnabled()) {
                logger.debug("postBody = " + postBody);
            }
            writer.append(postBody);
            writer.flush();
            writer.close();

            int code = conn.getResponseCode();
            String line;
            StringBuilder responseText = new StringBuilder();
            BufferedReader in = null;
            // For a status other than 200, the body is read from the error stream, or from the
            // input stream when there is none. The exception message is "status,body", for example
            // "500,{...}".
            if (code != HttpURLConnection.HTTP_OK) {
                StringBuilder errorText = new StringBuilder();
                try {
                    in = new BufferedReader(new InputStreamReader(
                            conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"));
                    while ((line = in.readLine()) != null) {
                        errorText.append(line);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                throw new Exception(code + "," + errorText);
            }
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = in.readLine()) != null) {
                    responseText.append(line);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(responseText);
            }
            ESResult result = gson.fromJson(responseText.toString(), ESResult.class);
            // A reply can be HTTP 200 and still fail; success false throws with the service's
            // message.
            if (!result.isSuccess()) {
                throw new Exception(result.getMessage());
            }
            List<Map<String, Object>> list = (List<Map<String, Object>>)result.getTag("list");
            if(list != null){
                for(Map<String, Object> entry : list){
                    // Each row map is copied onto a new instance through its no-argument
                    // constructor, with BeanUtils.populate matching map keys to bean property
                    // names.
                    T t = mapClazz.newInstance();
                    BeanUtils.populate(t, entry);
                    listOfResult.add(t);
                }
            }
            ESPagination pagination = result.getPagination();
            // The row bounds, including a defaulted one, are set on the builder only when the
            // reply carries pagination.
            if(pagination != null){
                rowBounds.setRowCount(pagination.getCount());
                builder.setRowBounds(rowBounds);
            }
            conn.disconnect();
        } finally {
            // Runs on every path, so the writer is closed and the connection dropped even when an
            // exception leaves the try early.
            if (writer != null) {
                writer.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return listOfResult;
    }
}
