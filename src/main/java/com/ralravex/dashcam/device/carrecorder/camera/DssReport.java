/*
 * Response model for the report endpoint. The base response carries a list of DataDTO entries,
 * each pairing a model name with its activation and pending times, and saveReportInfo reads these
 * to decide which models are recorded as reported.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import java.util.List;

/**
 * driver assistant's report module，查询上报 model 的激活情况。
 */
public class DssReport extends BaseDssResponse<List<DssReport.DataDTO>> {

    public static class DataDTO {
        /**
         * Matched against "DMS" and "ADAS"; saveReportInfo skips entries with any other or empty
         * name.
         */
        private String model;
        /**
         * 激活时间，无 activateTime 时，表示丢弃该激活信息。
         */
        private String activateTime;
        /**
         * 待激活时间。
         */
        private String pendingTime;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getActivateTime() {
            return activateTime;
        }

        public void setActivateTime(String activateTime) {
            this.activateTime = activateTime;
        }

        public String getPendingTime() {
            return pendingTime;
        }

        public void setPendingTime(String pendingTime) {
            this.pendingTime = pendingTime;
        }
    }

}
