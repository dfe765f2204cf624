/*
 * Holds one request: a target name plus named parameters, both serialised to JSON for the wire,
 * where the server uses the target name to choose a handler.
 */
package net.privitia.jninterface;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class JNInvokeMessage {
    //target name
    private String targetName;
    //参数
    private HashMap<String, Object> parameters;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public HashMap<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
    }

    public JNInvokeMessage(){

    }

    public JNInvokeMessage(String targetName) {
        this.targetName=targetName;
    }

    /**
     * Creates the map on first use and returns this so calls can chain, e.g. new
     * JNInvokeMessage("test").setParam("a", 1).setParam("b", 2).
     */
    public synchronized JNInvokeMessage setParam(String key, Object value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
        return this;
    }

    /**
     * Returns null both when no parameter was ever set and when the key is absent.
     */
    public Object getParam(String key) {
        if (parameters == null) {
            return null;
        }
        return parameters.get(key);
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    /**
     * Returns null rather than throwing if encoding fails, so callers must check.
     */
    public byte[] toBytes() {
        try {
            return toJson().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
