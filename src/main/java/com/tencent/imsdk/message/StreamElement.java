/*
 * Holds one streaming message element, with markdown text, a raw byte payload and an end-of-stream
 * flag, each set and read through plain accessors.
 */
package com.tencent.imsdk.message;

/**
 * 流式消息元素
 */
public class StreamElement extends MessageBaseElement {
    private String  markdown;
    private byte[]  data;
    private boolean isStreamEnded;

    public StreamElement() {
        super();
        // The base-class setter tags every new instance with element type 11.
        this.setElementType(11);
    }

    /**
     * 获取 markdown 文本
     */
    public String getMarkdown() {
        // A null markdown reads as an empty string, while getData has no such default and can
        // return null.
        return markdown != null ? markdown : "";
    }

    /**
     * 设置 markdown 文本
     */
    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }

    /**
     * 获取数据
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 设置数据
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 流是否已结束
     */
    public boolean isStreamEnded() {
        return isStreamEnded;
    }

    /**
     * 设置流是否已结束
     */
    public void setStreamEnded(boolean streamEnded) {
        isStreamEnded = streamEnded;
    }
}
