// Stand-in for the ArcSoft VisDrive SDK's base of the per-module init parameters, absent from the
// tree (ArcDMSInitParam and ArcADASInitParam extend it).
package com.arcsoft.visdrive.sdk.model.common;

/**
 * 初始化参数基类
 */
public class ArcInitParamBase {
}
