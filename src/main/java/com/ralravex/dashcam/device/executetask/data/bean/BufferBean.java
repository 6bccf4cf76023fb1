/*
 * Plain Room row: each column has a getter and setter, and prefix and cmd are also public fields,
 * so callers may set them either way; the class adds no checks of its own.
 */
package com.ralravex.dashcam.device.executetask.data.bean;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for table buffer: one report kept while it cannot be sent. The content is the encoded
 * report (hex text for binary ones); protocolType tells which send manager owns the row.
 */
@Entity(tableName = "buffer")
public class BufferBean {

    /**
     * A boxed Long lets a new row leave id null, so Room assigns the next value on insert instead
     * of treating 0 as a real key.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;

    /**
     * Public and also exposed through getPrefix and setPrefix; both reach the same column.
     */
    public String prefix;
    public String cmd;
    private int countNumber;
    private String dateTime;
    private int protocolType;
    private int bufType;
    private String content;
    private String phoneNumber;

    public Long getId() {
        return id;
    }

    /**
     * Room fills this when it reads a row back; leave it null on a row meant for a fresh insert.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getCountNumber() {
        return countNumber;
    }

    /**
     * Stored as given; the row keeps no link between this count and the other columns.
     */
    public void setCountNumber(int countNumber) {
        this.countNumber = countNumber;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getBufType() {
        return bufType;
    }

    public void setBufType(int bufType) {
        this.bufType = bufType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
