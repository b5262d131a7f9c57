/*
 * Per-request caller data: enterprise and user ids, user name, locale, menu and module codes, plus
 * the charset, key and IV used to decrypt an encrypted body. fastjson fills it through the
 * setters, so JSON keys must match the property names exactly, such as ent_id and encryptKey.
 */
package com.dorritor.infrastructure.businessobject;

/**
 * 请求会话: fastjson 按属性名从 session 参数的 JSON 填充, 也可由 ent_id/user_id 等单项参数组装.
 */
public class ServiceSession {
    /**
     * These are primitive longs, so an id missing from the request reads as 0, never null.
     */
    private long ent_id;
    private long user_id;
    private String user_name;
    private String locale;
    private String menuCode;
    private String moduleCode;
    // 请求参数加密时使用的字符集、密钥与向量
    private String encodingformat;
    private String encryptKey;
    private String ivparameter;

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getEncodingformat() {
        return encodingformat;
    }

    public void setEncodingformat(String encodingformat) {
        this.encodingformat = encodingformat;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getIvparameter() {
        return ivparameter;
    }

    public void setIvparameter(String ivparameter) {
        this.ivparameter = ivparameter;
    }
}
