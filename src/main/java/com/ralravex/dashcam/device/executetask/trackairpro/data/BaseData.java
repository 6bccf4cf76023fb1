/*
 * Builds one typed data item of a binary report: an id, a length and a body. Subclasses are named
 * Data_<id>, and the numeric id is parsed from that class name, so the name itself is the wire id.
 * A caller either injects a ready-made item through setGenerateContentWhenInstance, or sets the
 * record class and optional raw content before calling generateData. generateData writes the body
 * through addContent, which uses the raw content if present or else the subclass's
 * addDefaultContent, and then adds the id and length.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.report.IBinary;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseData implements IBinary {
    public static final String SUB_CLASS_PREFIX = "Data_";

    /**
     * Record class this item belongs to; generateData and isInRecord compare against it, so set it
     * before either is called.
     */
    private Class<? extends BaseRecordCfg> recordId;
    private List<Byte> content;
    private List<Byte> generateContentWhenInstance;

    /**
     * -1 means the id has not been parsed yet; getDataId fills it on first use and returns the
     * cached value after that.
     */
    private short dataId = -1;

    /**
     * Returning null means the item is valid in any record; a non-null list limits addContent to
     * the record classes it names, and other records get an empty body.
     */
    protected List<Class<? extends BaseRecordCfg>> onlyAvailableForRecord() {
        return null;
    }

    public final short getDataId() {
        if (dataId == -1) {
            dataId = Short.parseShort(getDataIdStr(this.getClass()));
        }
        return dataId;
    }

    /**
     * Example: Data_104 splits on "_" into "Data" and "104", giving "104". A name without the
     * prefix, or with a second underscore such as Data_1_2, throws instead.
     */
    public static String getDataIdStr(Class<? extends BaseData> clazz) {
        String clazzName = clazz.getSimpleName();
        if (!clazzName.startsWith(SUB_CLASS_PREFIX)) {
            throw new RuntimeException("error data class name=" + clazzName);
        }

        String[] ss = clazzName.split("_");
        if (ss.length != 2) {
            throw new RuntimeException("error data class name=" + clazzName);
        }
        return ss[1];
    }

    public final void setRecordId(Class<? extends BaseRecordCfg> recordId) {
        this.recordId = recordId;
    }

    public final void setContent(List<Byte> content) {
        this.content = content;
    }

    private List<Byte> getInitList() {
        return new LinkedList<>();
    }

    protected boolean isInRecord(Class<? extends BaseRecordCfg> recordId) {
        // Records are compared by their id strings, not by class identity, so two record classes
        // with the same id count as the same record.
        return BaseRecordCfg.getRecordIdStr(recordId).equals(BaseRecordCfg.getRecordIdStr(this.recordId));
    }

    public boolean isGenerateContentWhenInstance() {
        // Location data items return false here; all other items report that their content is
        // generated when the instance is created.
        return !BaseRecordCfg.isLocationData(BaseData.getDataIdStr(this.getClass()));
    }

    public final void setGenerateContentWhenInstance(List<Byte> generateContentWhenInstance) {
        this.generateContentWhenInstance = generateContentWhenInstance;
    }

    @Override
    public final List<Byte> generateData() {
        if (generateContentWhenInstance != null) {
            return generateContentWhenInstance;
        }

        List<Byte> d = getInitList();
        List<Class<? extends BaseRecordCfg>> list = onlyAvailableForRecord();
        if (list == null || list.contains(recordId)) {
            addContent(d);
        }
        int len = d.size();
        // len is the body size taken before any header bytes are added. After the id is inserted
        // at index 0, d.size() - len equals the number of id bytes, so the length goes right after
        // the id.
        BaseBinMessage.dynamicBytes(getDataId(), d, 0);
        BaseBinMessage.dynamicBytes((short) len, d, d.size() - len);
        return d;
    }

    /**
     * Content set through setContent always takes priority; addDefaultContent runs only when it is
     * null. Subclasses that override this method skip both.
     */
    protected void addContent(List<Byte> list) {
        List<Byte> content = this.content;
        if (content != null) {
            list.addAll(content);
        } else {
            addDefaultContent(list);
        }
    }

    protected void addDefaultContent(List<Byte> list) {
        // override by subclass
    }

    /**
     * Example: "104" resolves to Data_104 in this package and is created through its no-argument
     * constructor. An unknown id, or a class that cannot be created, is logged and gives null, so
     * callers must check for null.
     */
    public static <T extends BaseData> T getDataInstance(String dataId) {
        String clazzName = BaseData.class.getPackage().getName() + "." +
                SUB_CLASS_PREFIX + dataId;
        try {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) Class.forName(clazzName);
            return clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LoggerUtil.e("0F", dataId, "getDataInstance failed, " + LoggerUtil.getStackTraceString(e));
            return null;
        }
    }
}
