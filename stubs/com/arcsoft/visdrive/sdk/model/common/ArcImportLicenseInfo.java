// Stand-in for the ArcSoft VisDrive SDK's licence text holder, absent from the tree.
package com.arcsoft.visdrive.sdk.model.common;

/**
 * 导入的 license 信息
 */
public class ArcImportLicenseInfo {
    public String licenseInfo;
}
