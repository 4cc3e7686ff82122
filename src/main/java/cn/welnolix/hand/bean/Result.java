/*
 * Uniform return value: isOk picks success or failure and msg carries the payload or error text;
 * new Result() means success with a null msg.
 */
package cn.welnolix.hand.bean;

/**
 * 统一返回值
 */

public class Result {

    private Boolean isOk = true;
    private Object msg = null;

    public Result() {
    }

    public Result(Boolean isOk, Object msg) {
        this.isOk = isOk;
        this.msg = msg;
    }

    public Boolean getOk() {
        return isOk;
    }

    public void setOk(Boolean ok) {
        isOk = ok;
    }

    public Object getMsg() {
        return msg;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }


}
