/*
 * Reports on and manages the TrackAir and QMS message buffers. With no param, it replies with the
 * size of each TrackAir buffer. Param 0 clears all buffers of both managers, 10 replies with the
 * newest 50 entries of each buffer, and 11 writes every entry to BufferData.txt in the internal
 * temp path and replies with that path. getAllData gathers both managers through getData, which
 * formats each buffer with addBuf.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageBuf {

    public static class At extends BaseManageToolMessage {

        private static final String CLEAR_BUF = "0";
        private static final String SAVE_BUF_DATA = "11";
        private static final String SHOW_BUF_DATA = "10";

        @Override
        public byte[] getResponse() {
            if (this.params != null && this.params.length >= 1 && !TextUtils.isEmpty(params[0])) {
                String s = params[0];
                if (CLEAR_BUF.equals(s)) {
                    TrackAirBufferManager.getInstance().clearAllBuf();
                    QmsBufferManager.getInstance().clearAllBuf();
                    // Null reply: clearing sends nothing back, and neither does an unknown param
                    // below.
                    return null;
                } else if (SAVE_BUF_DATA.equals(s)) {
                    String path = FileUtils.getInternalTmpPath() + "BufferData.txt";
                    // Integer.MAX_VALUE as the limit keeps every entry.
                    FileIOUtils.writeFileFromString(path, getAllData(Integer.MAX_VALUE));
                    return path.getBytes();
                } else if (SHOW_BUF_DATA.equals(s)) {
                    return getAllData(50).getBytes();
                }
                return null;
            }
            // Only TrackAir counts are listed here; QMS sizes are not reported.
            return ("HH Buf=" + TrackAirBufferManager.getInstance().HH_BUF.size()
                    + ", H Buf=" + TrackAirBufferManager.getInstance().H_BUF.size()
                    + ", REAL-TIME Buf=" + TrackAirBufferManager.getInstance().REAL_TIME_BUF.size()
                    + ", E Buf=" + TrackAirBufferManager.getInstance().E_BUF.size()
                    + ", M Buf=" + TrackAirBufferManager.getInstance().M_BUF.size()
                    + ", U Buf=" + TrackAirBufferManager.getInstance().U_BUF.size()
                    + ", R Buf=" + TrackAirBufferManager.getInstance().R_BUF.size()
                    + ", SMS Buf=" + TrackAirBufferManager.SMS_BUF.size()
            ).getBytes();
        }

        /**
         * TrackAir section first, then QMS. A section with no entries is left out, so with both
         * empty the result is an empty string.
         */
        private static String getAllData(int maxCount) {
            String trackAirData = getData(TrackAirBufferManager.getInstance(), maxCount);
            String qmsData = getData(QmsBufferManager.getInstance(), maxCount);
            StringBuilder content = new StringBuilder();
            if (!TextUtils.isEmpty(trackAirData)) {
                content.append("TrackAir=\n").append(trackAirData).append("\n");
            }
            if (!TextUtils.isEmpty(qmsData)) {
                content.append("QMS=\n").append(qmsData).append("\n");
            }
            return content.toString();
        }

        /**
         * Buffers are written in the order HH, H, REAL-TIME, E, U, M, R, each skipped when empty.
         * SMS_BUF is static, is added only for the TrackAir manager, and is not cut to maxCount;
         * each SMS line starts with the pair's first value.
         */
        private static String getData(BaseBufferManager manager, int maxCount) {
            StringBuilder builder = new StringBuilder();
            addBuf(builder, "HH :\n", manager.HH_BUF, maxCount);
            addBuf(builder, "H :\n", manager.H_BUF, maxCount);
            addBuf(builder, "REAL-TIME :\n", manager.REAL_TIME_BUF, maxCount);
            addBuf(builder, "E :\n", manager.E_BUF, maxCount);
            addBuf(builder, "U :\n", manager.U_BUF, maxCount);
            addBuf(builder, "M :\n", manager.M_BUF, maxCount);
            addBuf(builder, "R :\n", manager.R_BUF, maxCount);
            if (manager instanceof TrackAirBufferManager) {
                if (!TrackAirBufferManager.SMS_BUF.isEmpty()) {
                    builder.append("SMS :\n");
                    for (Pair<String, BaseTrackAirMessage> entry : TrackAirBufferManager.SMS_BUF) {
                        builder.append(entry.first).append(", ");
                        builder.append(MessageParser.convertMessageDataToString(entry.second)).append("\n");
                    }
                }
            }
            return builder.toString();
        }


        /**
         * Copies the queue into a list first, so indexing works on a fixed list even if the queue
         * changes meanwhile, then prints the last maxCount entries in queue order. With 120
         * entries and maxCount 50, startIndex is 70 and entries 70 to 119 are printed. With 30
         * entries, startIndex goes negative and is clamped to 0.
         */
        private static void addBuf(StringBuilder builder, String type,
                                   ConcurrentLinkedQueue<BaseTrackAirMessage> buf, int maxCount) {
            if (!buf.isEmpty()) {
                builder.append(type);
                List<BaseTrackAirMessage> list = new ArrayList<>(buf);
                int startIndex = list.size() - maxCount;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                for (int i = startIndex; i < list.size(); i++) {
                    BaseTrackAirMessage message = list.get(i);
                    String dataString = MessageParser.convertMessageDataToString(message);
                    builder.append(dataString).append("\n");
                }
            }
        }
    }
}
