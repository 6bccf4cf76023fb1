/*
 * Assembles a whole frame: head, an optional reserved byte, the bytes of each record on this page
 * or a replacement payload, and the tail. It then patches the frame length into the head. The
 * public constructor creates one Record per record-id and event-code pair, all sharing one time
 * and one content map. Paging turns it into Report pages from newInstance, each with its own head,
 * reserved byte and tail.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;

import java.util.ArrayList;
import java.util.List;

public class Report extends BasePaging<Record> implements IBinary {
    private final Head head = new Head();
    private final Tail tail = new Tail();
    private Reserved reserved = new Reserved();
    private List<Byte> contentReplaceRecord;

    private Report(ArrayMap<Record, List<Byte>> currDataMap) {
        super(currDataMap);
    }

    public Report(List<Pair<Class<? extends BaseRecordCfg>, Integer>> recordIdsEventCodes, ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsContent, long dataTime) {
        super(null);
        // A null id or event code throws rather than building a partial report.
        for (Pair<Class<? extends BaseRecordCfg>, Integer> temp : recordIdsEventCodes) {
            if (temp.first == null || temp.second == null) {
                throw new RuntimeException("id or eventCode is null");
            } else {
                addSrcData(new Record(temp.first, temp.second, dataTime, dataIdsContent));
            }
        }
    }

    @Override
    protected BasePaging<Record> newInstance() {
        // Page reports start with Reserved present and no replacement payload.
        return new Report(new ArrayMap<>());
    }

    public Head getHead() {
        return head;
    }

    public void setReserved(Reserved reserved) {
        this.reserved = reserved;
    }

    public void setContentReplaceRecord(List<Byte> contentReplaceRecord) {
        this.contentReplaceRecord = contentReplaceRecord;
    }

    /**
     * 最小的数据长度
     */
    public int getMinLength() {
        // 23 bytes normally (18 + 1 + 4), or 22 when Reserved is removed, as for heartbeats.
        return head.getMinLength() + (reserved == null ? 0 : reserved.getLength()) + tail.getLength();
    }

    @Override
    public List<Byte> generateData() {
        List<Byte> result = new ArrayList<>();
        result.addAll(head.generateData());
        if (reserved != null) {
            result.addAll(reserved.generateData());
        }

        ArrayMap<Record, List<Byte>> currDataMap = getCurrDataMap();
        if (currDataMap != null) {
            for (List<Byte> temp : currDataMap.values()) {
                result.addAll(temp);
            }
        }
        if (contentReplaceRecord != null) {
            result.addAll(contentReplaceRecord);
        }
        result.addAll(tail.generateData());
        // Must run last, since the length covers every byte, including the tail.
        head.setFrameLength(result);
        return result;
    }
}
