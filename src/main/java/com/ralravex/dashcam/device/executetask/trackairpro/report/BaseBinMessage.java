/*
 * Builds outgoing binary report messages. Each message wraps a Report of records and pages it so
 * that no page is longer than MAX_REPORT_LENGTH. generateData returns the first page's bytes and
 * queues the remaining pages as separate messages in otherContent. setCountNumber takes a finished
 * byte array, stamps a sequence number into its tail and recomputes the CRC. Heartbeats carry no
 * records and send a replacement payload instead. Static helpers encode hex, BCD, strings, times
 * and dynamic length prefixes for the record and data builders.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_05;
import com.ralravex.dashcam.device.executetask.utils.base.ICountNumber;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseBinMessage extends BaseOutMessage implements IBinary, ICountNumber {
    /**
     * Upper bound, in bytes, on one paged frame. BasePaging starts a new page when adding an item
     * would go past it.
     */
    public static final short MAX_REPORT_LENGTH = 1458;

    private boolean hbd = false;
    /**
     * Taken from bit 7 of the first record's event code, which is the bit
     * translateEventCodeForEventFirst sets.
     */
    private boolean isEventFirstForLocation = false;
    /**
     * The whole unpaged report. generateData pages it on each call unless mPagingList was
     * supplied.
     */
    private Report srcReport;
    /**
     * Pre-built pages, set only by sendManualPagingData. While it is null, generateData pages
     * srcReport itself.
     */
    private List<BasePaging<Record>> mPagingList;
    /**
     * Holds the pages after the first, each wrapped as its own message. Each multi-page
     * generateData call rebuilds it, and it stays null until one happens.
     */
    public List<BaseBinMessage> otherContent;

    private BaseBinMessage() {
        initField();
    }

    private BaseBinMessage(List<Pair<Class<? extends BaseRecordCfg>, Integer>> recordIdsEventCodes, ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsContent) {
        initField();
        // The first pair decides cmd and the event-first flag, so the list must hold at least one
        // pair; get(0) throws on an empty list.
        Pair<Class<? extends BaseRecordCfg>, Integer> target = recordIdsEventCodes.get(0);
        isEventFirstForLocation = ByteUtils.isBitEnable(target.second, 7);
        this.cmd = BaseRecordCfg.getRecordIdStr(target.first);
        srcReport = new Report(recordIdsEventCodes, dataIdsContent, generateDateTimeMillis());
    }

    /**
     * Shared by both constructors. A countNumber of -1 marks the sequence number as not yet
     * assigned.
     */
    private void initField() {
        this.protocolType = 4;
        this.countNumber = -1; //第一次SetCountNumber会改变该值，之后都不会改变该值。
    }

    public static BaseBinMessage empty() {
        return new BaseBinMessage();
    }

    /**
     * 心跳包
     */
    public static BaseBinMessage hbd(byte buffer, List<Byte> contentReplaceRecord) {
        BaseBinMessage baseBinMessage = BaseBinMessage.empty();
        baseBinMessage.hbd = true;
        // With no records the report pages to a single frame, and its body is
        // contentReplaceRecord.
        baseBinMessage.srcReport = new Report(Collections.emptyList(), new ArrayMap<>(), baseBinMessage.generateDateTimeMillis());
        // Removing Reserved drops its one byte both from the frame and from getMinLength.
        baseBinMessage.srcReport.setReserved(null);
        baseBinMessage.srcReport.getHead().setHeadReserved(buffer);
        // These bytes are written where records would go, between head and tail.
        baseBinMessage.srcReport.setContentReplaceRecord(contentReplaceRecord);
        return baseBinMessage;
    }

    public static BaseBinMessage create(List<Pair<Class<? extends BaseRecordCfg>, Integer>> recordIdsEventCodes, ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsContent) {
        return new BaseBinMessage(recordIdsEventCodes, dataIdsContent);
    }

    public boolean isEventFirstForLocation() {
        return isEventFirstForLocation;
    }

    @Override
    public boolean isPFA() {
        // True when cmd is the record id of RecordCfg_05. cmd comes from the first record only, so
        // later records in the report do not affect this.
        return BaseRecordCfg.getRecordIdStr(RecordCfg_05.class).equals(cmd);
    }

    @Override
    public byte[] setCountNumber(byte[] resultArr) {
        // Only the first call assigns a number. Later calls return the array untouched, so
        // repeated calls keep the first number.
        if (countNumber != -1)
            return resultArr;
        countNumber = hbd ? CountNumberManager.get(4, 0, false) : CountNumberManager.get(4, 2, true);
        setCountNumber(resultArr, countNumber);
        return resultArr;
    }

    /**
     * Writes the number into the tail's two count bytes, then the CRC. The CRC goes second so that
     * it is computed over an array already holding the count.
     */
    public void setCountNumber(byte[] resultArr, int countNumber) {
        this.countNumber = countNumber;
        Tail.setCountNumber(resultArr, this.countNumber);
        Tail.calcCRC8(resultArr);
    }

    @Override
    public final String[] encodeParams() {
        return super.encodeParams();
    }

    @Override
    public final String[] getFixedStartParams() {
        return super.getFixedStartParams();
    }

    @Override
    public final String[] getFixedEndParams() {
        return null;
    }

    private List<BasePaging<Record>> manualPagingData() {
        // Pages with the report's minimum frame length as the fixed overhead of each page.
        return srcReport.pagingData(srcReport, srcReport.getMinLength());
    }

    private void setPagingList(List<BasePaging<Record>> pagingList) {
        mPagingList = pagingList;
    }

    @Override
    public List<Byte> generateData() {
        // Stays null, and is returned as null, when paging yields no pages.
        List<Byte> result = null;
        List<BasePaging<Record>> pagingList = mPagingList == null ? srcReport.pagingData(srcReport, srcReport.getMinLength()) : mPagingList;
        if (!CollectionUtils.isEmpty(pagingList)) {
            Boolean isMultiPacket = false;
            int frameCount = 1;
            // Heartbeats get a null flag, so Head omits the second length byte and the packet-type
            // bytes. A single-page report keeps false and gets a two-byte length plus the
            // single-packet flag.
            if (hbd) {
                isMultiPacket = null;
            } else if (pagingList.size() > 1) {
                isMultiPacket = true;
                frameCount = pagingList.size();
                // Reset so that a second call does not append the pages twice.
                if (otherContent == null) {
                    otherContent = new ArrayList<>();
                } else {
                    otherContent.clear();
                }
            }
            for (int i = 0; i < pagingList.size(); i++) {
                BasePaging<Record> paging = pagingList.get(i);
                Report report = (Report) paging;
                Head head = report.getHead();
                head.setMultiPacket(isMultiPacket);
                if (isMultiPacket != null && isMultiPacket) {
                    // Frames are numbered from 1; for example, three pages are written as 1/3, 2/3
                    // and 3/3.
                    head.setFrameNumber(i + 1);
                    head.setFrameCount(frameCount);
                }
                List<Byte> pagingContentList = paging.generateData();
                // The first page is this message's own content. Later pages become separate
                // messages that copy this message's header fields and carry the page bytes as
                // preset content.
                if (i == 0) {
                    result = pagingContentList;
                } else {
                    byte[] contentArr = ByteUtils.byteList2ByteArr(pagingContentList);
                    BaseBinMessage otherMsg = BaseBinMessage.empty();
                    otherMsg.prefix = prefix;
                    otherMsg.cmd = cmd;
                    otherMsg.dateTime = dateTime;
                    otherMsg.dateTimeMillis = dateTimeMillis;
                    otherMsg.serialNumber = serialNumber;
                    otherMsg.extraMessage = extraMessage;
                    otherMsg.content = contentArr;
                    otherContent.add(otherMsg);
                }
            }
        }
        return result;
    }

    /**
     * Appends one byte per two hex digits after padding to lengthInHex with strWithPrefixZero; for
     * example, "1A2B" with 4 gives 0x1A, 0x2B. A trailing odd digit becomes a byte of its own. A
     * null string yields lengthInHex/2 zero bytes, rounded up.
     */
    public static void parseHexStr(String hexStr, int lengthInHex, List<Byte> result) {
        if (hexStr == null) {
            for (int i = 0; i < lengthInHex; i = i + 2) {
                result.add((byte) 0);
            }
            return;
        }

        String hexStrTemp = NumberUtils.strWithPrefixZero(hexStr, lengthInHex);
        for (int i = 0; i < hexStrTemp.length(); i = i + 2) {
            if ((i + 2) > hexStrTemp.length()) {
                result.add((byte) NumberUtils.parseInt(hexStrTemp.substring(i), 16));
            } else {
                result.add((byte) NumberUtils.parseInt(hexStrTemp.substring(i, i + 2), 16));
            }
        }
    }

    /**
     * Packs decimal digits two per byte, with the first digit in the high nibble; for example,
     * "0931" gives 0x09, 0x31. Null yields zero bytes as in parseHexStr. The padded string must
     * have even length, since each pass reads two characters.
     */
    public static void parseDecToBCD(String numeric, int lengthInHex, List<Byte> result) {
        if (numeric == null) {
            for (int i = 0; i < lengthInHex; i = i + 2) {
                result.add((byte) 0);
            }
            return;
        }

        String numericTemp = NumberUtils.strWithPrefixZero(numeric, lengthInHex);
        for (int i = 0; i < numericTemp.length(); ) {
            int high = NumberUtils.parseByte(numericTemp.substring(i++, i), 16) << 4;
            result.add((byte) (high | NumberUtils.parseByte(numericTemp.substring(i++, i), 16)));
        }
    }

    /**
     * Writes a one-byte length, then the UTF-8 bytes; null writes just a zero length. The length
     * is cast to a byte, so it can only express 0 to 255.
     */
    public static void addString(List<Byte> result, String str) {
        byte[] strArr;
        if (str == null) {
            strArr = new byte[]{};
        } else {
            strArr = str.getBytes(StandardCharsets.UTF_8);
        }
        result.add((byte) strArr.length);
        for (byte temp : strArr) {
            result.add(temp);
        }
    }

    /**
     * Inserts a length prefix at index. Values up to 127 take one byte; larger ones take two bytes
     * with the top bit set. For example, 200 becomes 0x80C8, written as 0x80 then 0xC8, because
     * the low byte is inserted first and the high byte is pushed in front of it.
     */
    public static void dynamicBytes(short length, List<Byte> result, int index) {
        if (isLengthNeedTwoByte(length)) {
            length = (short) (0x8000 | length);
            result.add(index, NumberUtils.getLow(length));
            result.add(index, NumberUtils.getHigh(length));
        } else {
            result.add(index, (byte) length);
        }
    }

    /**
     * @param length 需要对该字段进行动态处理的对象长度
     * @return true 是，false 否
     */
    public static boolean isLengthNeedTwoByte(int length) {
        // 127 is the largest value a one-byte prefix can hold, since its top bit flags the
        // two-byte form.
        return length > 127;
    }

    public static List<Byte> addCurrSystemTime() {
        return addTime(System.currentTimeMillis());
    }

    public static List<Byte> addTime(long dateTimeMillis) {
        return addTime(dateTimeMillis, new ArrayList<>());
    }

    public static List<Byte> addTime(long dateTimeMillis, List<Byte> result) {
        // Negative times clamp to 0. Milliseconds become whole seconds, which are cast to int and
        // written as four bytes by addIntValue.
        dateTimeMillis = dateTimeMillis < 0 ? 0 : dateTimeMillis;
        return addIntValue((int) (dateTimeMillis / 1000), result);
    }

    public static List<Byte> addIntValue(int value, List<Byte> result) {
        result.add(NumberUtils.getByte(value, 3));
        result.add(NumberUtils.getByte(value, 2));
        result.add(NumberUtils.getByte(value, 1));
        result.add(NumberUtils.getByte(value, 0));
        return result;
    }

    public static void addArr(List<Byte> result, byte[] arr) {
        // A null array adds nothing.
        if (arr == null)
            return;
        for (byte temp : arr) {
            result.add(temp);
        }
    }

    /**
     * 增加预留的空字节
     */
    public static void addReserved(List<Byte> result, int length) {
        for (int i = 0; i < length; i++) {
            result.add((byte) 0);
        }
    }

    /**
     * Builds one report per data list through TrackAirProFactory and pages each one. The combined
     * page list, which includes the last report's own pages, is handed to the last report built,
     * and send is called on it. Returns false and sends nothing when dataContentList is empty.
     */
    public static boolean sendManualPagingData(List<List<Byte>> dataContentList, Class<? extends BaseRecordCfg> recordId,
                                               int eventCode, Class<? extends BaseData> dataId) {
        List<BasePaging<Record>> pagingList = new ArrayList<>();
        BaseBinMessage binMessage = null;
        for (List<Byte> dataContents : dataContentList) {
            binMessage = TrackAirProFactory.getReport(recordId, eventCode, dataId, dataContents);
            pagingList.addAll(binMessage.manualPagingData());
        }
        if (binMessage != null) {
            binMessage.setPagingList(pagingList);
            binMessage.send();
            return true;
        } else {
            return false;
        }
    }

    public static int translateEventCodeForEventFirst(int eventCode) {
        // Sets bit 7, the bit the constructor reads back as isEventFirstForLocation; for example,
        // 0x05 becomes 0x85.
        return eventCode | (0x1 << 7);
    }
}
