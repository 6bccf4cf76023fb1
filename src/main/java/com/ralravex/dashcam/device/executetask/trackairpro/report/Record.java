/*
 * Builds one record from a record configuration. The constructor creates a BaseData for each data
 * id the configuration lists, fills it from the content map keyed by data class, and adds it as a
 * child to be paged. generateData emits the time in seconds, the record id, the event code and the
 * bytes of the data on this page. It then prefixes a length that counts itself.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;

import java.util.LinkedList;
import java.util.List;

public class Record extends BasePaging<BaseData> implements IBinary {
    /**
     * Hex string of the record id, parsed as base 16 into one byte when written.
     */
    private final String id;
    private final int eventCode;
    private final long dataTime;

    public Record(Class<? extends BaseRecordCfg> id, int eventCode, long dataTime) {
        this(id, eventCode, dataTime, null);
    }

    /**
     * A null content map leaves the data content untouched. A missing configuration or a null id
     * list yields a record with no data.
     */
    public Record(Class<? extends BaseRecordCfg> id, int eventCode, long dataTime, ArrayMap<Class<? extends BaseData>, List<Byte>> content) {
        super(null);
        this.id = BaseRecordCfg.getRecordIdStr(id);
        this.eventCode = eventCode;
        this.dataTime = dataTime;

        BaseRecordCfg baseRecordCfg = BaseRecordCfg.getRecordCfg(id);
        if (baseRecordCfg != null) {
            String[] DataIDs = baseRecordCfg.getDataIDs();
            if (DataIDs != null) {
                for (String DataID : DataIDs) {
                    // Blank ids are logged and skipped.
                    if (TextUtils.isEmpty(DataID)) {
                        LoggerUtil.i("01", this.id, "Record" + this.id + " data id is empty");
                    } else {
                        BaseData baseData = BaseData.getDataInstance(DataID);
                        if (baseData != null) {
                            //每个Data记录它所属的RecordID,方便查询.
                            baseData.setRecordId(id);
                            if (content != null) {
                                baseData.setContent(content.get(baseData.getClass()));
                            }
                            // Some data generate their bytes once here and pass them to
                            // setGenerateContentWhenInstance.
                            if (baseData.isGenerateContentWhenInstance()) {
                                baseData.setGenerateContentWhenInstance(baseData.generateData());
                            }
                            addSrcData(baseData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Page copy with the same id, event code and time, holding only the data that paging assigned
     * to it.
     */
    private Record(ArrayMap<BaseData, List<Byte>> currDataMap, String id, int eventCode, long dataTime) {
        super(currDataMap);
        this.id = id;
        this.eventCode = eventCode;
        this.dataTime = dataTime;
    }

    @Override
    protected BasePaging<BaseData> newInstance() {
        ArrayMap<BaseData, List<Byte>> map = new ArrayMap<>();
        return new Record(map, id, eventCode, dataTime);
    }

    @Override
    public List<Byte> generateData() {
        List<Byte> result = new LinkedList<>();
        // The record's data time is written here.
        BaseBinMessage.addTime(dataTime, result);
        //RecordID
        result.add((byte) Integer.parseInt(id, 16));
        // Cast to a byte, so bit 7, the event-first flag, stays in the written value.
        result.add((byte) eventCode);
        for (List<Byte> temp : getCurrDataMap().values()) {
            result.addAll(temp);
        }
        // The prefix counts its own bytes. For example, 26 body bytes give 27 in one byte. 206
        // body bytes give 207, which needs two bytes, so 208 is written as 0x80D0.
        int length = result.size() + 1;
        if (BaseBinMessage.isLengthNeedTwoByte(length)) {
            length += 1;
            BaseBinMessage.dynamicBytes((short) length, result, 0);
        } else {
            BaseBinMessage.dynamicBytes((short) length, result, 0);
        }
        return result;
    }
}
