/*
 * Parses a line-based configuration file whose first line must decode as an FVR header. That
 * header carries the parameters, a digital signature, the configuration version and the generation
 * time. checkFileValid validates the header and removes it from the command list. It then compares
 * an MD5 of a fixed prefix plus the remaining non-empty lines against the signature, and only on a
 * match stores the version and time. It returns 302 for an empty file, 306 for any header or
 * signature failure, and 0 on success.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFVR;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Arrays;
import java.util.List;

public class TrackAirConfigParse extends Configurations
{
    private final static String TAG = "TrackAirConfigParse";

    public TrackAirConfigParse(String filePath)
    {
        setCmdList(FileIOUtils.readFile2List(filePath));
    }

    @Override
    public short checkFileValid()
    {
        List<String> cmdList = getCmdList();
        // A missing or empty file yields 302 rather than 306.
        if (CollectionUtils.isEmpty(cmdList)) {
            return 302;
        }
        String firstCmd = cmdList.get(0);
        // How the line is decoded depends on the global protocol type currently set in
        // ProtocolControl.
        BaseTrackAirMessage message = MessageParser.decode(ProtocolControl.INSTANCE.protocolType, firstCmd);
        if (message != null && "FVR".equals(message.cmd) && message instanceof MessageFVR.At)
        {
            MessageFVR.At messageObj = (MessageFVR.At)message;
            boolean checkParams = ((MessageFVR.At)message).checkParams(message.params);
            if (!checkParams) {
                LoggerUtil.f("04", TAG, "The FVR command parameter is wrong. params=" + Arrays.toString(message.params));
                return 306;
            }
            // Removing the header edits the stored list in place, so from here on the command list
            // holds only commands.
            cmdList.remove(0);
            // The digest input is the prefix followed by the lines joined with no separator, with
            // blank lines skipped; lines "A", "", "B" hash as the prefix followed by "AB".
            StringBuilder sb = new StringBuilder("ralravexDM");
            for (int i=0; i<cmdList.size(); ++i) {
                String line = cmdList.get(i);
                if (!TextUtils.isEmpty(line)) {
                    sb.append(line);
                }
            }
            String md5 = EncryptUtils.encryptMD5ToString(sb.toString());
            // The hex digests are compared case-insensitively.
            if (!md5.equalsIgnoreCase(messageObj.getDigitalSignature())) {
                LoggerUtil.f("04", TAG, "MD5 verification failed.");
                return 306;
            }
            // Version and time are stored only after the signature matches, so a rejected file
            // leaves them unset.
            setVersion(messageObj.getConfigurationVersion());
            setGenerationTime(messageObj.getGenerationTime());
            return 0;
        }
        LoggerUtil.f("04", TAG, "The configuration file has no FVR header.");
        return 306;
    }
}
