/*
 * Defines the shared behaviour of record configuration messages. Each concrete subclass is named
 * RecordCfg_ plus a record ID, and stores its mode, action and data ID list. This base class
 * checks incoming params and merges a requested data ID change into the current list, rewriting
 * params in place. By default the action sits at index 4 and the new data IDs at index 5, and the
 * action decides whether the new IDs are appended, used as a replacement or removed. getRecordCfg
 * turns a record ID such as "01" into an instance by reflection on the class name, and
 * getRecordIdStr goes the other way. Static helpers then test whether a record's data IDs include
 * a location data type.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.IMergeEqualParams;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_81;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_82;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_89;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 子类起名为 RecordCfg_XX，实例通过类名反射创建
 */
public abstract class BaseRecordCfg extends BaseAtMessage implements IMergeEqualParams {
    /**
     * 格式： RecordCfg_XXX, 必须存在后缀
     */
    public static final String SUB_CLASS_PREFIX="RecordCfg_";
    /**
     * Cache keyed by record ID string. Weak references let unused instances be collected, so a
     * lookup can find a cleared entry. Entries are only added when isCacheInstance returns true.
     */
    private static final ConcurrentHashMap<String, WeakReference<BaseRecordCfg>> INSTANCE_MAP=new ConcurrentHashMap<>();

    /**
     * With false, getRecordCfg builds a new instance on each call and never stores it in
     * INSTANCE_MAP.
     */
    @Override
    public boolean isCacheInstance(){
        return false;
    }

    /**
     * Reset is offered only when the subclass declares at least one parameter storage key.
     * resetType is not consulted.
     */
    @Override
    public boolean isSupportReset(byte resetType) {
        String[] paramsKeys = getParamsKeys();
        return paramsKeys!=null&&paramsKeys.length>0;
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    /**
     * 获取data的id
     * @return
     */
    public abstract String[] getDataIDs();
    /**
     * The base returns null, so getDataIDsList throws when it takes the primary-key path unless a
     * subclass overrides this.
     */
    public String[] getDataIDs(String dataProfileId) {
        return null;
    }
    /**
     * Mode codes are compared as strings. Source retention means the annotation itself is dropped
     * at compile time, and only the constants are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String DISABLE="0";
        String ENABLE="1";
        /**
         * 位置信息优先
         */
        String ENABLE_LOCATION_FIRST="11";
        /**
         * 事件信息优先
         */
        String ENABLE_EVENT_FIRST="12";
    }
    /**
     * EMPTY means no data ID change was requested; checkParams then clears the data IDs parameter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        String EMPTY="";
        /**
         * 添加后，去重
         */
        String APPEND="0";
        /**
         * 替换后，去重
         */
        String REPLACE="1";
        /**
         * 删除
         */
        String REMOVE="2";
    }

    /**
     * 获取合并相同参数时，action 参数位于 params 中的下标，<br>
     * 不设置该字段则不更新
     * @return
     */
    public Integer getActionIndex(){
        // Index into the params passed to checkParams. Returning null from an override turns off
        // the data ID merge.
        return 4;
    }

    /**
     * The encodeParams array starts one position earlier than the checked params, so the default 4
     * gives 3, matching arr[3] = action in the subclasses. A null index stays null.
     */
    public Integer getActionIndexInEncode(){
        Integer actionIndex = getActionIndex();
        return actionIndex == null ? null : actionIndex-1;
    }

    /**
     * 获取合并相同参数时，data ids 参数位于 params 中的下标, <br>
     * 不设置该字段则不更新
     */
    public Integer getDataIdsIndex() {
        // Data IDs directly follow the action, so the default gives 5. A null action index yields
        // null, which also skips the merge.
        Integer actionIndex = getActionIndex();
        return actionIndex == null ? null : actionIndex+1;
    }

    /**
     * Returns false to reject params and true to accept them. On acceptance, params[dataIdsIndex]
     * may have been rewritten to the merged list, to "" or to null. Subclasses call this first and
     * then validate the individual fields.
     */
    @Override
    public boolean checkParams(String[] params) {
        ensureParamsLengthCorrect(params);
        Integer actionIndex = getActionIndex();
        // An index past the end rejects the params instead of throwing.
        if(actionIndex!=null&&actionIndex>=params.length){
            return false;
        }
        Integer dataIdsIndex = getDataIdsIndex();
        if(dataIdsIndex!=null&&dataIdsIndex>=params.length){
            return false;
        }
        // Without both indexes there is nothing to merge, so the params are accepted unchanged.
        if(actionIndex==null||dataIdsIndex==null){
            return true;
        }
        String action = params[actionIndex];
        String dataIds= params[dataIdsIndex];
        if(Action.EMPTY.equals(action)){
            params[dataIdsIndex]= Action.EMPTY;
            return true;
        }
        // Any non-empty action needs at least one data ID; a whitespace-only list is rejected.
        if(TextUtils.isEmpty(dataIds.trim())){
            return false;
        }
        /*
        * action
            0：新数据ID列表会附加到已存在列表中，
              附加后的列表会移除其中重复的数据ID；
            1：新数据ID列表会替换已存在的列表；
            2：新数据ID列表中的数据ID会从已存在列表中移除。
        * */
        switch (action){
            // Example: existing "2|4" and new "4|7" build "2|4|7|", which getFinalDataIds trims to
            // "2|4|7".
            case Action.APPEND:{
                List<String> dataIDsList = getDataIDsList();
                if(!CollectionUtils.isEmpty(dataIDsList)){
                    String[] newDateIdArr = dataIds.split("\\|");
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String s : dataIDsList) {
                        stringBuilder.append(s).append("|");
                    }
                    for (String s : newDateIdArr) {
                        if(!dataIDsList.contains(s)){
                            // 只组合不同的，然后修改数据id列表
                            stringBuilder.append(s).append("|");
                        }
                    }
                    String result = stringBuilder.toString();
                    params[dataIdsIndex]=getFinalDataIds(result);
                }else{
                    // With no existing list, the new string is used exactly as given.
                    params[dataIdsIndex]=dataIds;
                }
            }break;
            // Nothing is rewritten, so the incoming list stands as the new value.
            case Action.REPLACE:{
            }break;
            // Example: existing "2|4|19" and new "4" build "2|19|", giving "2|19". Removing all
            // three gives "" and so null.
            case Action.REMOVE:{
                List<String> dataIDsList = getDataIDsList();
                if(CollectionUtils.isEmpty(dataIDsList)){
                    // 移除时，找不到，表示为空，强制设置为空
                    params[dataIdsIndex]=null;
                }else{
                    // Fixed-size list, used only for contains lookups.
                    List<String> newDataIdList = Arrays.asList(dataIds.split("\\|"));
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String s : dataIDsList) {
                        if(!newDataIdList.contains(s)){
                            // 只组合不在新数据id列表中的
                            stringBuilder.append(s).append("|");
                        }
                    }
                    String result = stringBuilder.toString();
                    if(result.isEmpty()){
                        // 结果为空，代表全删除了，设置数据id为空
                        params[dataIdsIndex]=null;
                    }else{
                        params[dataIdsIndex]=getFinalDataIds(result);
                    }
                }
            }break;
        }
        // An action other than 0, 1 or 2 matches no case and is accepted with the data IDs left as
        // given.
        return true;
    }

    /**
     * Strips at most one leading and one trailing "|", e.g. "2|19|" becomes "2|19". Callers pass a
     * string with at least one ID.
     */
    private String getFinalDataIds(String data){
        int startIndex=data.startsWith("|")?1:0;
        int endOffset=data.endsWith("|")?-1:0;
        return data.substring(startIndex,data.length()+endOffset);
    }

    /**
     * Returns a mutable copy of the current data IDs. It reads the instance's own params field,
     * not the array passed to checkParams, and throws if no list can be obtained.
     */
    private List<String> getDataIDsList(){
        Integer primaryKeyIndex = getPrimaryKeyIndexForMultiple();
        String[] dataIDs;
        if(params!=null&&primaryKeyIndex!=null&&primaryKeyIndex<params.length){
            dataIDs = getDataIDs(params[primaryKeyIndex]);
        }else{
            dataIDs=getDataIDs();
        }
        if(dataIDs==null){
            throw new RuntimeException("查询 data id 失败");
        }
        return new ArrayList<>(Arrays.asList(dataIDs));
    }

    /**
     *
     * @param recordCfgClass RecordCfg_XXX
     * @return
     */
    public static String getRecordIdStr(Class<? extends BaseRecordCfg> recordCfgClass){
        // Example: RecordCfg_01 splits into "RecordCfg" and "01" and returns "01".
        String name = recordCfgClass.getSimpleName();
        if(!name.startsWith(SUB_CLASS_PREFIX)){
            throw new RuntimeException("error record class name="+name);
        }
        // Splitting on every underscore means a name with a second underscore is rejected.
        String[] nameArr = name.split("_");
        if(nameArr.length!=2){
            throw new RuntimeException("error record class name="+name);
        }
        return nameArr[1];
    }

    /**
     *
     * @param recordIdStr 01,12
     * @return
     * @param <T>
     */
    public static <T extends BaseRecordCfg> T getRecordCfg(String recordIdStr){
        // Returns the cached instance when its weak reference still holds one; otherwise it builds
        // a new instance by reflection. It returns null if the class cannot be loaded or
        // instantiated.
        BaseRecordCfg cfg=null;
        WeakReference<BaseRecordCfg> weakReference = INSTANCE_MAP.get(recordIdStr);
        if(weakReference!=null){
            cfg = weakReference.get();
            if (cfg != null) {
                return (T) cfg;
            }
        }
        try {
            // Example: "01" resolves to RecordCfg_01 in this package, which must have a public
            // no-argument constructor.
            String className = BaseRecordCfg.class.getPackage().getName()+"."+SUB_CLASS_PREFIX+recordIdStr;
            cfg = (BaseRecordCfg) Class.forName(className).newInstance();
            // The record ID becomes the message's cmd value.
            cfg.cmd=recordIdStr;
            if (cfg.isCacheInstance()) {
                INSTANCE_MAP.put(recordIdStr, new WeakReference<>(cfg));
            }
            return (T) cfg;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // The failure is only logged; cfg is still null here, and callers such as
            // isRecordHasLocationData check for that.
            LoggerUtil.e("0F02",recordIdStr,"getRecordCfg "+LoggerUtil.getStackTraceString(e));
        }
        return (T)cfg;
    }
    public static <T extends BaseRecordCfg> T getRecordCfg(Class<? extends BaseRecordCfg> recordCfgClass){
        String recordIdStr = getRecordIdStr(recordCfgClass);
        return getRecordCfg(recordIdStr);
    }

    /**
     * 该 Record 是否包含了定位信息
     * @param recordCfgClass
     * @return
     */
    public static boolean isRecordHasLocationData(Class<? extends BaseRecordCfg> recordCfgClass){
        // Builds or fetches an instance just to read its data IDs, which the shown subclasses take
        // from storage.
        BaseRecordCfg recordCfg = getRecordCfg(recordCfgClass);
        if(recordCfg==null){
            return false;
        }
        String[] dataIDs = recordCfg.getDataIDs();
        if(dataIDs!=null){
            for (String dataID : dataIDs) {
                if(isLocationData(dataID)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 该数据id，是否是定位信息
     * @param dataId
     * @return
     */
    public static boolean isLocationData(String dataId){
         // dataId must be non-null. It counts as location data when it equals the ID string of
         // Data_82, Data_81 or Data_89.
         return dataId.equals(BaseData.getDataIdStr(Data_82.class))
                || dataId.equals(BaseData.getDataIdStr(Data_81.class))
                || dataId.equals(BaseData.getDataIdStr(Data_89.class));
    }
}
