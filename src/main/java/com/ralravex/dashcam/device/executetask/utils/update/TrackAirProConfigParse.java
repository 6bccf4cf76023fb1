/*
 * Parses a JSON configuration. The constructor reads the generation time, an optional version and
 * the CRC string. It flattens the ConfigurationCommands object into a list of strings by walking
 * nested objects and arrays depth-first. An empty input is reported as a size error and malformed
 * JSON as a type error. checkFileValid returns 302 for either of those, 306 when the CRC is
 * missing or differs from a CRC16 of the content with the CRC removed, and 0 otherwise. The
 * overrides remove the command cap and opt out of zero-version handling.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.crc16.CRC16Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackAirProConfigParse extends Configurations
{
    /**
     * The raw text is kept because the CRC check runs over it later.
     */
    private final String content;
    private String crc;
    private boolean jsonParseError;

    public TrackAirProConfigParse(File file) {
        this(FileIOUtils.readFile2String(file));
    }

    public TrackAirProConfigParse(String content) {
        this.content = content;
        // Empty content leaves every field unset; isFileSizeError then reports it.
        if (StringUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(content);
            setGenerationTime(jsonObj.optString("ConfigGenerationTime"));
            // The sentinel tells a missing key apart from a real value; when the key is absent the
            // version stays at the base default of 0.
            int defValue = -1000;
            int version = jsonObj.optInt("CustomVersion", defValue);
            if (version != defValue) {
                setVersion(version);
            }
            crc = jsonObj.optString("CRC");

            // When the key is absent or is not a JSON object, the command list stays null.
            Object object = jsonObj.opt("ConfigurationCommands");
            if (object == null) {
                return;
            }
            if (object instanceof JSONObject)
            {
                // Commands are added in the order the object's keys are iterated.
                List<String> cmdList = new ArrayList<>();
                parseObject((JSONObject) object, cmdList);
                setCmdList(cmdList);
            }
        } catch (JSONException e) {
            LoggerUtil.e("04", "ProConfigParse", "json error=" + LoggerUtil.getStackTraceString(e));
            // Fields set before the parse error keep their values; only the error flag marks the
            // file as bad.
            jsonParseError = true;
        }
    }

    @Override
    public boolean isFileTypeError() {
        return jsonParseError;
    }

    @Override
    public boolean isFileSizeError() {
        return TextUtils.isEmpty(content);
    }

    @Override
    public short checkFileValid() {
        if (isFileSizeError() || isFileTypeError()) {
            return 302;
        }

        if (StringUtils.isEmpty(crc)) {
            return 306;
        }

        // The CRC is computed over the content with its own CRC removed, so the stored value does
        // not affect its own check.
        int crcValue = CRC16Utils.crc16(CRC16Utils.removeCRC(content));
        // The field is read as hex; "1A2B" parses to 6699, which must equal the computed CRC.
        if (NumberUtils.parseInt(crc, 16) != crcValue) {
            return 306;
        }
        return 0;
    }

    private static void parseObject(JSONObject jsonObj, List<String> cmd) throws JSONException {
        Iterator<String> it = jsonObj.keys();
        while (it.hasNext())
        {
            String fatherKey = it.next();
            Object obj = jsonObj.get(fatherKey);
            checkInstance(fatherKey, obj, cmd);
        }
    }

    /**
     * Only strings become commands; numbers, booleans and JSON null fall through every branch and
     * are dropped.
     */
    private static void checkInstance(String fatherKey, Object obj, List<String> cmd) throws JSONException {
        if (obj instanceof String)
        {
            cmd.add(obj.toString());
        }
        else if (obj instanceof JSONObject)
        {
            parseObject((JSONObject) obj, cmd);
        }
        else if (obj instanceof JSONArray)
        {
            // Arrays recurse element by element, so an array of objects is flattened like nested
            // objects.
            parseArray(fatherKey, (JSONArray) obj, cmd);
        }
    }

    private static void parseArray(String fatherKey, JSONArray jsonArray, List<String> cmd) throws JSONException {
        for (int i=0; i<jsonArray.length(); ++i)
        {
            Object obj = jsonArray.opt(i);
            checkInstance(fatherKey, obj, cmd);
        }
    }

    @Override
    public int getMaxCmdListSize() {
        // This format places no limit on the number of commands.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean modifyVersionWhenZero() {
        // Turns off the base class's default handling of a zero version for this format.
        return false;
    }
}
