/*
 * Validates and reads an FVR AT command that carries a configuration name, a version, a digital
 * signature and a generation time. It returns no storage keys. Its getters read straight from the
 * inherited params array by position, so they only hold meaningful values once params contains a
 * message that passed checkParams.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;

import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesCfgName;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesDigitalSign;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRangeDEC;

public class MessageFVR {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[0];
        }

        @Override
        public boolean checkParams(String[] params) {
            // At least 13 entries are required because the generation time sits at params[12]. The
            // version must be 0 to 9999, and the time must be exactly 14 characters that
            // DateTimeUtil.parseDate accepts.
            if (!super.checkParams(params) || params.length < 13) {
                return false;
            }
            String generationTime = params[12];
            return matchesCfgName(params[1])
                    && matchesRangeDEC(params[2], 0, 9999)
                    && matchesDigitalSign(params[7])
                    && generationTime.length() == 14 && DateTimeUtil.parseDate(generationTime) != null;
        }

        public String getConfigurationName() {
            return params[1];
        }

        public String getDigitalSignature() {
            return params[7];
        }

        public short getConfigurationVersion() {
            String version = params[2];
            // An empty version string yields 0 instead of being parsed.
            return TextUtils.isEmpty(version) ? 0 : NumberUtils.parseShort(version);
        }

        public String getGenerationTime() {
            return params[12];
        }
    }
}
