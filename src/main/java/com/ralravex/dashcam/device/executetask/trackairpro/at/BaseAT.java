/*
 * Base for the AT commands: it keeps the received parameter array, builds QRY replies that report
 * current settings, and sends ACK and NACK replies. A query encodes one parameter row per value
 * from getMultipleEncodeParam, or a single row if there are none. Rows that differ only in an id
 * column may then be merged, and the remaining rows are numbered as frames. NACK sending is
 * throttled by a counter and timestamp shared by all subclasses; ACKs and queries reset the
 * counter. Subclasses supply getParamsKeys and encodeParams, and may override decodeParams and
 * getAckNackFlexibleParams.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.IMergeEqualParams;
import com.ralravex.dashcam.device.executetask.trackairpro.QRY;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("SameReturnValue")
public abstract class BaseAT extends BaseAtMessage implements IMergeEqualParams {

    /**
     * getCmdStr requires every command class name to be this prefix plus one part with no
     * underscore.
     */
    public static final String SUB_CLASS_PREFIX = "AT_";

    /**
     * These are static, so one NACK count and one timestamp are shared by every AT command. A
     * timestamp of -1 means no pause has been recorded.
     */
    private static final AtomicInteger NACK_TIME = new AtomicInteger(0);
    private static final AtomicLong NACK_TIME_MILLIS = new AtomicLong(-1);

    public BaseAT() {
        // Sets protocol type 4 for every AT command before any subclass constructor runs.
        this.protocolType = 4;
    }

    public Byte nackReason;

    /**
     * 是否是可查询的指令
     *
     * */
    public boolean isSupportQRY(){
        return true;
    }

    @Override
    public final void decodeParams(String[] params) {
        // The array is stored before the hook runs so that the hook and processingSerialNum can
        // read it.
        this.params = params;
        decodeParams();
    }

    public void decodeParams(){
    }

    @Override
    public void processingSerialNum() {
        // The serial number is the last element of the received parameters.
        this.serialNumber = this.params[this.params.length-1];
    }

    /**
     * 检查AT的QRY指令参数是否合法
     * */
    public Boolean checkQueryParams(String[] params){
        return true;
    };

    public boolean processQuery(){
        // True when at least one QRY frame was built.
        return processQuery(true)!=null;
    }

    public QRY processQuery(boolean needSend){
        // Only the first frame is returned, although every frame is built and, with needSend,
        // sent.
        List<QRY> list = processQueryFrames(needSend);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    public List<Object> getMultipleEncodeParamForGTC(){
        return getMultipleEncodeParam();
    }

    public boolean isEncodeParamValidForGTC(Object encodeParamValue){
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    public List<QRY> processQueryFrames(boolean needSend){
        // Starting a query clears the NACK throttle count.
        NACK_TIME.set(0);
        //编码每个参数值，并返回
        List<Object> list = getMultipleEncodeParam();
        if(!CollectionUtils.isEmpty(list)){
            List<String[]> paramsList = new ArrayList<>();
            for (Object param : list) {
                // encodeParams reads curEncodeParamValue, so it is set before each call to produce
                // one row per value.
                curEncodeParamValue = param;
                paramsList.add(encodeParams());
            }

            if(!paramsList.isEmpty()){
                //合并id项之后的参数都相同的项，id值之间以|分割
                Integer mergeIndex = getMergeEqualParamsIdIndex();
                // A null index turns merging off. Merging happens before counting, so totalFrame
                // is the row count after merging.
                if(mergeIndex!=null){
                    mergeEqualParams(paramsList,0,mergeIndex);
                }
                int totalFrame = paramsList.size();
                int frameIndex = 0;

                List<QRY> qryList = new ArrayList<>();
                for (String[] ps : paramsList) {
                    // Frames are numbered from 1. Through sendQry, each frame copies this
                    // command's serial number and extra message.
                    QRY qry = TrackAirProFactory.getQRY(this.cmd);
                    qry.params = ps;
                    frameIndex++;
                    sendQry(qry,totalFrame,frameIndex,needSend);

                    qryList.add(qry);
                }
                return qryList;
            }else{
                return null;
            }
        }else{
            // With no per-value list, a single frame of one is built from encodeParams as is.
            QRY qry = TrackAirProFactory.getQRY(this.cmd);
            qry.params = encodeParams();
            sendQry(qry,1,1,needSend);
            return Collections.singletonList(qry);
        }
    }

    /**
     * @param paramsList 参数列表
     * @param i          开始处理位置
     * */
    private void mergeEqualParams(List<String[]> paramsList, int i,int idIndex){
        // Compares row i with each later row on every column after idIndex. Matching rows are
        // removed and their ids appended to row i, then the method recurses on i+1. For example,
        // rows [A,x], [B,x], [C,y] with idIndex 0 become [A|B,x], [C,y]. Columns before idIndex
        // are never compared.
        if(i >= paramsList.size()-1)return;
        String[] baseParams = paramsList.get(i);

        Iterator<String[]> iterator = paramsList.iterator();
        // Advances the iterator past rows 0 to i, so removal only touches later rows.
        for (int j = 0; j <= i; j++) {
            if(iterator.hasNext()){
                iterator.next();
            }
        }

        StringBuilder value = null;
        while (iterator.hasNext()){
            String[] checkValue = iterator.next();

            boolean allEqual = true;
            for (int index = idIndex + 1;index < baseParams.length;index++) {
                if(!Objects.equals(baseParams[index],checkValue[index])){
                    allEqual = false;
                    break;
                }
            }
            if(allEqual){
                if(value == null){
                    value = new StringBuilder(baseParams[idIndex]);
                }
                value.append("|").append(checkValue[idIndex]);
                iterator.remove();
            }
        }
        if(value!=null){
            // Row i is changed in place and stays the same array object in the list.
            baseParams[idIndex] = value.toString();
        }

        //继续往下处理
        mergeEqualParams(paramsList,i+1,idIndex);
    }

    private void sendQry(QRY qry,int totalFrame,int currentFrame,boolean needSend){
        qry.totalFrame = totalFrame;
        qry.currentFrame = currentFrame;
        qry.serialNumber = this.serialNumber;
        qry.extraMessage = this.extraMessage;
        // Frame fields are filled even when not sending, so processQueryFrames(false) still
        // returns complete QRY objects.
        if(needSend)qry.send();
    }

    public static String getCmdStr(Class<? extends BaseAT> clz){
        // For example, AT_VOLUME gives VOLUME. A name without the prefix throws, and so does one
        // with a second underscore, such as AT_A_B.
        String clzName = clz.getSimpleName();
        if(!clzName.startsWith(SUB_CLASS_PREFIX)){
            throw new RuntimeException("error data class name="+clzName);
        }
        String[] array = clzName.split("_");
        if(array.length!=2){
            throw new RuntimeException("error data class name="+clzName);
        }
        return array[1];
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public <T extends BaseOutMessage> T getAck(){
        // A successful ACK clears the NACK count. The ACK parameters come from
        // getAckNackFlexibleParams, which by default is a single empty string.
        NACK_TIME.set(0);
        T t = super.getAck();
        t.params = getAckNackFlexibleParams().toArray(new String[0]);
        return t;
    }

    /**
     * 当达到5次NACK后不再发送NACK
     * 当达到5次NACK，且时间已经超过1小时，自动复位
     * @return 表示成功发送
     * */
    public boolean processNACK(byte nackReason){
        // The previous count decides the outcome. Counts 0 to 4 send, so five NACKs go out. The
        // sixth call records the time and sends nothing, and later calls stay silent. Once more
        // than an hour has passed on the elapsedRealtime clock, the count is set to 1 and the NACK
        // is sent. That leaves four more sends before the next pause.
        final int reset = NACK_TIME.getAndIncrement();
        if(reset >= 5){
            LoggerUtil.i("01",getClass().getName(),"NACK time="+reset);
            if(reset == 5){
                NACK_TIME_MILLIS.set(SystemClock.elapsedRealtime());
                return false;
            }else if(NACK_TIME_MILLIS.get() == -1){
                NACK_TIME_MILLIS.set(SystemClock.elapsedRealtime());
                return false;
            }else if(SystemClock.elapsedRealtime() - NACK_TIME_MILLIS.get() > 3600000){
                LoggerUtil.i("01",getClass().getName(),"It's been an hour since NACK, reset.");
                NACK_TIME.set(1);
                NACK_TIME_MILLIS.set(-1);
            }else{
                return false;
            }
        }

        BaseOutMessage nack = TrackAirProFactory.getNACK(this.cmd);
        List<String> params = getAckNackFlexibleParams();
        // The reason goes after the flexible parameters, so by default a NACK carries an empty
        // string and then the reason number.
        params.add(String.valueOf(nackReason));
        nack.params = params.toArray(new String[0]);
        nack.serialNumber = this.serialNumber;
        nack.extraMessage = this.extraMessage;
        nack.send();
        return true;
    }

    /**
     * 预留口
     * ACK 和 NACK 时可能需要填写不同的参数
     * @apiNote 可附带的属性：{@link #serialNumber} {@link #extraMessage} {@link #nackReason}
     * @return 返回的参数值，用于 {@link #getAck()} 和 {@link #processNACK(byte)} 方法
     *          该方法记录了子类的自定义填充参数，如果有的话
     * */
    @SuppressWarnings("SpellCheckingInspection")
    protected List<String> getAckNackFlexibleParams(){
        // Returns a new list on each call, because processNACK appends to it.
        List<String> result = new ArrayList<>();
        result.add("");
        return result;
    }

}
