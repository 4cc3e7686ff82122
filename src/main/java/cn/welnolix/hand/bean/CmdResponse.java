package cn.welnolix.hand.bean;

/**
 * 发给页面的指令，字段同请求指令
 */

public class CmdResponse extends Cmd {
}
