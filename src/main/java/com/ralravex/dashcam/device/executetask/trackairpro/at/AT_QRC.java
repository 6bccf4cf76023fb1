/*
 * Handles a command addressed by a two-character hex record ID in parameter 1 and hands most of
 * the work to the BaseRecordCfg that BaseRecordCfg.getRecordCfg returns for that ID. Encoding,
 * multiple-encode params, the merge index and query checks ask that record config when an ID is
 * present. They fall back to stored values or the base class when it is absent. checkParams
 * validates the ID, lets the record config check the full values, then saves its keys and values
 * and posts the message through TrackAirProMessageDispatcher.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProSaveParam;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;

import java.util.ArrayList;
import java.util.List;

public class AT_QRC extends BaseAT {

    /**
     * Stored record ID and parameters, which encodeParams reports when the command carries no
     * record ID.
     */
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_QRC_RECORD_ID";
    private static final String KEY_PARAMETERS = "KEY_TRACK_AIR_PRO_QRC_PARAMETERS";

    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_RECORD_ID, KEY_PARAMETERS};
    }

    @Override
    public String[] encodeParams() {
        //命令未传参
        if (params == null || params.length <= 1 || params[1].isEmpty()) {
            // Null params, a single entry or an empty ID all take this path.
            return new String[]{getRecordIDStr(), getParametersStr()};
        } else {
            // An unknown record ID, or a record config that encodes nothing, yields an empty array
            // rather than null.
            BaseRecordCfg baseRecordCfg = BaseRecordCfg.getRecordCfg(params[1]);
            if (baseRecordCfg == null) {
                return new String[0];
            } else {
                // The record config is a separate object, so this command's current encode value
                // is handed over before it encodes.
                baseRecordCfg.curEncodeParamValue = curEncodeParamValue;
                String[] encodeParams = baseRecordCfg.encodeParams();
                if (encodeParams == null) {
                    return new String[0];
                } else {
                    // When the record config names an action slot, that slot is set to "1" in the
                    // result; a null index leaves the array as encoded.
                    Integer queryIndex = baseRecordCfg.getActionIndexInEncode();
                    if (queryIndex != null) {
                        encodeParams[queryIndex] = "1";
                    }
                    return encodeParams;
                }
            }
        }
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        // Delegates only when params carry a record ID with a known config; otherwise the base
        // behaviour applies, as in getMergeEqualParamsIdIndex below.
        BaseRecordCfg baseRecordCfg = getRecordCfg();
        if (baseRecordCfg != null) {
            return baseRecordCfg.getMultipleEncodeParam();
        }
        return super.getMultipleEncodeParam();
    }

    /**
     * Returns null for missing params, an empty ID, or an ID with no config.
     */
    private BaseRecordCfg getRecordCfg() {
        if (params == null || params.length <= 1 || params[1].isEmpty()) {
            return null;
        }
        return BaseRecordCfg.getRecordCfg(params[1]);
    }

    @Override
    public Integer getMergeEqualParamsIdIndex() {
        BaseRecordCfg baseRecordCfg = getRecordCfg();
        if (baseRecordCfg != null) {
            return baseRecordCfg.getMergeEqualParamsIdIndex();
        }
        return super.getMergeEqualParamsIdIndex();
    }

    /**
     * 响应回复取决于参数1(record ID)
     */
    @Override
    protected List<String> getAckNackFlexibleParams() {
        // params must hold at least two entries here, since the record ID at index 1 is read
        // without a check.
        List<String> ackTail = new ArrayList<>();
        ackTail.add(params[1]);
        return ackTail;
    }

    @Override
    public Boolean checkQueryParams(String[] newValues) {
        // Returns three states: true accepts, false rejects a malformed ID, and null marks an ID
        // whose query is not supported. Lowercase hex is accepted, and an empty ID is accepted
        // outright.
        if (newValues[1].isEmpty()) {
            return true;
        }
        if (!newValues[1].matches("[0-9a-fA-F]{2}")) {
            return false;
        } else {
            BaseRecordCfg baseRecordCfg = BaseRecordCfg.getRecordCfg(newValues[1]);
            if (baseRecordCfg == null) {
                //暂时不支持
                return null;
            } else if (!baseRecordCfg.isSupportReset((byte) 0)) {
                //特殊查询, 不支持该子命令的查询
                return null;
            } else {
                return true;
            }
        }
    }

    /**
     * 校验record ID, 再交给对应的子命令校验并保存
     */
    @Override
    public boolean checkParams(String[] newValues) {
        boolean checkResult = super.checkParams(newValues);
        // Setting is stricter than querying and needs exactly two uppercase hex characters: "0A"
        // passes, "0a" fails.
        boolean newCheckResult = checkResult && newValues[1].length() == 2
                && newValues[1].matches("[0-9A-F]*");
        if (!checkResult || !newCheckResult) {
            return false;
        }
        BaseRecordCfg baseRecordCfg = BaseRecordCfg.getRecordCfg(newValues[1]);
        if (baseRecordCfg == null) {
            //没有对应格式化类
            return false;
        }
        // The config receives the values and the save-param singleton before its own checkParams
        // runs. Its keys and values are read, saved and posted only after that check passes.
        baseRecordCfg.params = newValues;
        baseRecordCfg.saveParam = TrackAirProSaveParam.getInstance();
        if (baseRecordCfg.checkParams(newValues)) {
            String[] paramsKeys = baseRecordCfg.getParamsKeys();
            String[] paramsValues = baseRecordCfg.getParamsValues();
            TrackAirProMessageDispatcher.INSTANCE.saveParams(baseRecordCfg, paramsKeys, paramsValues);
            TrackAirProMessageDispatcher.INSTANCE.postMessage(baseRecordCfg, newValues);
            return true;
        }
        return false;
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    /**
     * Both getters return an empty string when nothing is stored.
     */
    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "");
    }

    public static String getParametersStr() {
        return TrackAirProMMKV.instance().get(KEY_PARAMETERS, "");
    }
}
