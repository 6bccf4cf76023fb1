package com.ralravex.dashcam.device.executetask.utils.base;

/**
 * @ClassName : BaseMessage
 * @Description : 基础消息模型。
 */
public abstract class BaseMessage {
    /**
     * 消息内容（已按括号、逗号拆分）
     */
    public String[] params;

    /**
     * 消息前缀
     */
    public String prefix;

    /**
     * 消息原始内容
     */
    public String source;

    /**
     * 消息命令，如 RTC
     */
    public String cmd;

    /**
     * 设置成true时，收到对应的回应，或者 失败后，会通知
     */
    public boolean isSendForResult;

    /**
     * 发送结果
     */
    public boolean isSendSuccess;

    /**
     * 指令发送成功后，是否保留 source 消息内容
     */
    public boolean isKeepSource() {
        // Defaults to dropping source; subclasses override this to keep it after a successful
        // send.
        return false;
    }

    /**
     * 指令发送
     *
     * @return false:消息没有被发往设备端；true: 消息被发往设备端；
     */
    public abstract boolean send();

    /**
     * 指令发送，并等待发送回应
     *
     * @return false:消息没有被发往设备端；true: 消息被发往设备端；
     */
    public abstract boolean sendForResult();

}
