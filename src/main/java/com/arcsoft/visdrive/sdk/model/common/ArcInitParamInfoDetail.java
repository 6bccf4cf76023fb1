/*
 * Pairs a module type with the init-parameter subclass that belongs to it.
 */
package com.arcsoft.visdrive.sdk.model.common;

import com.arcsoft.visdrive.sdk.constant.common.ArcModType;

public class ArcInitParamInfoDetail {
    public ArcModType modType;
    //  根据modType对应的具体初始化参数子类
    public ArcInitParamBase arcInitParamBase;
}
