/*
 * Reply to one request, serialised to JSON as ok, error and value.
 */
package net.privitia.jninterface;

import com.alibaba.fastjson.JSON;

public class JNReturnMessage {
    public boolean ok;
    public String error;
    public Object value;

    public JNReturnMessage(){

    }
    public JNReturnMessage(boolean ok,Object value){
        this.ok=ok;
        this.value=value;
    }

    /**
     * Failure reply: ok is false and value stays null.
     */
    public JNReturnMessage(String error){
        this.error=error;
        this.ok=false;
    }


    public String toJson(){
      return  JSON.toJSONString(this);
    }

    public byte[] toBytes(){
        try {
            return  toJson().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
