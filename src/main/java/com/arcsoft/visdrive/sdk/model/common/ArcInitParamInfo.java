package com.arcsoft.visdrive.sdk.model.common;

//初始化参数结构体
public class ArcInitParamInfo {
    //初始化参数数组
    public ArcInitParamInfoDetail[] arcInitParamInfoDetailArray;

}
