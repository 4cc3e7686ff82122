package cn.welnolix.hand.bean;

/**
 * 发给页面的指令
 */

public class CmdResponse {

    private String cmd;
    private Object data;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
