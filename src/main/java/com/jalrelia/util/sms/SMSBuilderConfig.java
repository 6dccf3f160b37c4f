/*
 * Mutable, chainable settings holder for one SMS send: vendor, credentials, endpoint URL, HTTP
 * method, extra parameters and a result callback. Each setter returns the same instance, and
 * build() returns it unchanged, so an object can be configured in one chained expression.
 */
package com.jalrelia.util.sms;

import java.util.HashMap;
import java.util.Map;

public class SMSBuilderConfig {

    public enum SMSVender{
        @Deprecated
        ChineseSMS,
        @Deprecated
        WebPower,
        AliYun,
        Tencent,
    }

    public enum HTTPMethod {
        Get,
        Post
    }

    /**
     * Defaults to a deprecated vendor, so callers wanting AliYun or Tencent must call setVender
     * explicitly.
     */
    private SMSBuilderConfig.SMSVender vender = SMSBuilderConfig.SMSVender.ChineseSMS;
    private String account;
    private String password;
    private String url;
    private HTTPMethod method;
    /**
     * Accumulates across appParams calls; a repeated key overwrites the earlier value.
     */
    private Map<String,String> params = new HashMap<String, String>();
    private ISMSResult smsResult;

    /**
     * Performs no validation and makes no copy; unset fields such as method stay null.
     */
    public SMSBuilderConfig build(){
        return this;
    }

    public SMSBuilderConfig setVender(SMSBuilderConfig.SMSVender vender) {
        this.vender = vender;
        return this;
    }

    public SMSBuilderConfig.SMSVender getVender() {
        return vender;
    }

    public String getAccount() {
        return account;
    }

    public SMSBuilderConfig setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SMSBuilderConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public SMSBuilderConfig setMethod(HTTPMethod method) {
        this.method = method;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public SMSBuilderConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public SMSBuilderConfig appParams(String key,String value){
        params.put(key,value);
        return this;
    }

    /**
     * Merges the given map into the existing entries; a null map makes putAll throw
     * NullPointerException.
     */
    public SMSBuilderConfig appParams(Map<String,String> params){
        this.params.putAll(params);
        return this;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public String getParam(String key){
        if (params.containsKey(key)){
            return params.get(key);
        }else{
            return null;
        }
    }

    public SMSBuilderConfig setSMSResult(ISMSResult smsResult){
        this.smsResult = smsResult;
        return this;
    }

    public ISMSResult getSMSResult(){
        return smsResult;
    }
}
