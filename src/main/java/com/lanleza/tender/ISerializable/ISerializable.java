/*
 * Carries one request description, or a screen parameter, through Intent extras as a Serializable.
 * AccessService reads httpType to choose GET or POST and passes getType or postType, method and
 * parameters to NetworkUtils. It also copies what into the reply Message.
 */
package com.lanleza.tender.ISerializable;

import java.io.Serializable;
import java.util.Map;

/**
 * 页面之间、页面与 AccessService 之间传递的参数
 */
public class ISerializable implements Serializable {
    private int what;
    private int httpType;
    private int getType;
    private int postType;
    private String method;
    /**
     * Being Serializable, the object passes through an Intent only if every value stored in this
     * map is serializable too.
     */
    private Map<String, Object> parameters;

    // 铃声类型（RingToneType）
    public int ringToneType;

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public int getHttpType() {
        return httpType;
    }

    public void setHttpType(int httpType) {
        this.httpType = httpType;
    }

    public int getGetType() {
        return getType;
    }

    public void setGetType(int getType) {
        this.getType = getType;
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
