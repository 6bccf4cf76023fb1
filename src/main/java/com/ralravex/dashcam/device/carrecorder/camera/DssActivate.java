package com.ralravex.dashcam.device.carrecorder.camera;

import java.util.List;

/**
 * driver assistant's activation answer: one authInfo entry per module (name "DMS" or "ADAS"),
 * with code "0" and the licence in auth when the module is granted.
 */
public class DssActivate extends BaseDssResponse<DssActivate.DataDTO> {

    public static class DataDTO {
        private List<AuthInfoDTO> authInfo;

        public List<AuthInfoDTO> getAuthInfo() {
            return authInfo;
        }

        public static class AuthInfoDTO {
            private String name;
            private String code;
            private String auth;

            public String getName() {
                return name;
            }

            public String getCode() {
                return code;
            }

            public String getAuth() {
                return auth;
            }
        }
    }
}
