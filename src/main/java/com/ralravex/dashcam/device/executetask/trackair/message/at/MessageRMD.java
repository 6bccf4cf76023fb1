/*
 * Holds the configuration of one AT command, "GTRMD": a mode, three MCC/MNC operator lists (home
 * up to 10 entries, roaming up to 100, blacklist up to 20) and six hex masks, all read from
 * TrackAirMMKV under the keys in getParamsKeys. An incoming command is first validated by
 * checkParams, which walks variable-length list blocks with a moving index. getParamsValues merges
 * each partial list update (a 1-based start, an end and the entries) into the full stored list,
 * and encodeParams turns stored lists back into their trimmed start/end/list form. decodeParams
 * only hands control to FakeRoamingStatusManager. The query methods read the stored masks and
 * choose the known- or unknown-roaming mask from FakeRoamingStatusManager's current state.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Only a container: the command logic is in the nested At class, and the two private helper
 * classes serve its validation and encoding.
 */
public class MessageRMD {
    /**
     * Result of checkList for one operator-list block; null is returned instead of an instance
     * when the block is invalid.
     */
    private static class MccMncListChecker {
        /**
         * 1-based first and last list positions taken from the command, already checked to satisfy
         * 1 <= start <= end <= max.
         */
        public final int start, end;
        /**
         * Raw entries in command order, including empty strings, one per position from start to
         * end.
         */
        public final List<String> operatorList;
        /**
         * Index in the parameter array just past this block's entries and its two trailing
         * reserved slots, where the next block begins.
         */
        public final int startIndex;

        public MccMncListChecker(int start, int end, List<String> operatorList, int startIndex) {
            this.start = start;
            this.end = end;
            this.operatorList = operatorList;
            this.startIndex = startIndex;
        }
    }

    /**
     * Trims a stored comma-separated list to the span between its first and last non-empty
     * entries, so encodeParams can report it as a 1-based start, an end and the trimmed list.
     */
    private static class EncodeParamsForRMDCode {
        public int start, end;
        public String codeList;

        public EncodeParamsForRMDCode() {}

        /**
         * Example: ",,11122,,33344F," splits into six fields, the first non-empty is field 2 and
         * the last is field 4, giving start 3, end 5 and codeList "11122,,33344F".
         */
        public static EncodeParamsForRMDCode parse(String str) {
            // A null or empty stored list is reported as the range 1..1, and codeList keeps the
            // input as it is, so it may be null.
            if (TextUtils.isEmpty(str)) {
                EncodeParamsForRMDCode code = new EncodeParamsForRMDCode();
                code.start = 1;
                code.end = 1;
                code.codeList = str;

                return code;
            } else {
                // The limit -1 keeps trailing empty fields, so positions count from the real start
                // of the list and end stays correct.
                String[] split = str.split(",", -1);

                // If every field is empty, both loops leave 0, so the range becomes 1..1 and merge
                // returns just the first (empty) field.
                int start = 0;
                for (int i = 0; i < split.length; i++) {
                    if (!TextUtils.isEmpty(split[i])) {
                        start = i;
                        break;
                    }
                }

                int end = 0;
                for (int i = split.length - 1; i >= 0; i--) {
                    if (!TextUtils.isEmpty(split[i])) {
                        end = i;
                        break;
                    }
                }

                EncodeParamsForRMDCode code = new EncodeParamsForRMDCode();
                code.start = start + 1;
                code.end =  end + 1;
                code.codeList = merge(split, start, end);

                return code;
            }
        }

        /**
         * Joins split[start..end] inclusive with commas, keeping empty fields inside the range so
         * the positions between start and end stay aligned.
         */
        private static String merge(String[] split, int start, int end) {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i <= end; i++) {
                builder.append(split[i]);

                if (i != end) {
                    builder.append(",");
                }
            }

            return builder.toString();
        }
    }

    /**
     * Callers run checkParams on the incoming array before using getParamsValues, and the query
     * methods read back whatever the store holds.
     */
    public static class At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            // Keys line up with the encodeParams slots 0 to 25; a null key marks a slot that is
            // not stored, and the mask getters must use the same key spellings as this table.
            return new String[] {
                    "AT+GTRMDMODE",
                    null, null, null, null,
                    "AT+GTRMDHOME_OPERATOR_START",
                    "AT+GTRMDHOME_OPERATOR_END",
                    "AT+GTRMDHOME_OPERATOR_LIST",
                    null, null,
                    "AT+GTRMDROAMING_OPERATOR_START",
                    "AT+GTRMDROAMING_OPERATOR_END",
                    "AT+GTRMDROAMING_OPERATOR_LIST",
                    null, null,
                    "AT+GTRMDBLACKLIST_OPERATOR_START",
                    "AT+GTRMDBLACKLIST_OPERATOR_END",
                    "AT+GTRMDBLACK_LIST_OPERATOR",
                    null, null,
                    "AT+GTRMDKNOWN_ROAMING__EVENT_MASK",
                    "AT+GTRMDKNOWN_ROAMING_PICTURE_UPLOAD_MASK",
                    "AT+GTRMDKNOWN_ROAMING_VIDEO_UPLOAD_MASK",
                    "AT+GTRMDUNKNOWN_ROAMING_EVENT_MASK",
                    "AT+GTRMDUNKNOWN_ROAMING_PICTURE_UPLOAD_MASK",
                    "AT+GTRMDUNKNOWN_ROAMING_VIDEO_UPLOAD_MASK",
            };
        }

        /**
         * Merges one update block into a full list of exactly max entries and returns the index of
         * the next block together with the joined list. Example: index 6 with params[6]="2" and
         * params[7]="3" writes params[8] and params[9] into positions 1 and 2 (0-based) and
         * returns next index 6+2+2+2=12.
         */
        private static Pair<Integer, String> mergeList(String[] params, String originList, int index, int max) {
            List<String> originListData;
            if (originList == null) {
                originListData = new ArrayList<>();
            } else {
                // split without a limit drops trailing empty fields; the padding loop below
                // refills them to max.
                originListData = new ArrayList<>(Arrays.asList(originList.split(",")));
            }

            int paddingEmptyCount = max - originListData.size();
            for (int i = 0; i < paddingEmptyCount; i++) {
                originListData.add("");
            }

            // Drops extra trailing entries if the stored list holds more than max, so the result
            // always has max positions.
            int removeLatestCount = originListData.size() - max;
            for (int i = 0; i < removeLatestCount; i++) {
                originListData.remove(originListData.size() - 1);
            }


            // Assumes checkParams has already accepted the block; an end below start gives a count
            // of zero or less and writes nothing.
            int start = NumberUtils.parseInt(params[index]);
            int end = NumberUtils.parseInt(params[index+1]);
            int count = end - start + 1;
            for (int i = 0; i < count; i++) {
                String item = params[index + 2 + i];
                if (item == null) {
                    item = "";
                }

                // start is 1-based, hence the -1; a null entry is stored as "" so the joined list
                // keeps its position.
                originListData.set(start + i - 1, item);
            }

            // Skips the start and end fields, the entries and the two reserved slots after each
            // block, matching the advance used by checkList.
            index = index + 2 + count + 2;
            StringBuilder listB = new StringBuilder();
            for (int i = 0; i < originListData.size(); i++) {
                listB.append(originListData.get(i));
                if (i != originListData.size() - 1) {
                    listB.append(",");
                }
            }

            return new Pair<>(index, listB.toString());
        }

        @Override
        public String[] getParamsValues() {
            // Fills a 36-slot array: slots 0 to 5 copied as they are, merged home, roaming and
            // blacklist lists at slots 8, 13 and 18, and the 15 fields after the last block at
            // slots 21 to 35; all other slots stay null.
            String[] realParams = new String[36];
            System.arraycopy(params, 0, realParams, 0, 6);

            int index = 6;
            // The three calls must run in this order because each returns the index where the next
            // block starts.
            Pair<Integer, String> pair = mergeList(params, getHomeOperatorListStr(), index, 10);
            index = pair.first;
            realParams[8] = pair.second;

            pair = mergeList(params, getRoamingOperatorListStr(), index, 100);
            index = pair.first;
            realParams[13] = pair.second;

            pair = mergeList(params, getBlackListOperatorStr(), index, 20);
            index = pair.first;
            realParams[18] = pair.second;

            // Throws IndexOutOfBoundsException if fewer than 15 params remain after the blacklist
            // block.
            System.arraycopy(params, index, realParams, 21, 15);

            return realParams;
        }

        @Override
        public String[] encodeParams() {
            // Only slots 0 to 27 are set explicitly; slots 28 to 33 keep Java's null default, the
            // same as the explicit nulls for slots that are not stored.
            String[] ps = new String[34];
            ps[0] = getModeStr();
            ps[1] = null;
            ps[2] = null;
            ps[3] = null;
            ps[4] = null;

            // Each list is reported as its trimmed non-empty span, so the start and end values are
            // 1-based positions in the stored list, not entry counts.
            EncodeParamsForRMDCode home = EncodeParamsForRMDCode.parse(getHomeOperatorListStr());
            ps[5] = String.valueOf(home.start);
            ps[6] = String.valueOf(home.end);
            ps[7] = home.codeList;
            ps[8] = null;
            ps[9] = null;

            EncodeParamsForRMDCode roaming = EncodeParamsForRMDCode.parse(getRoamingOperatorListStr());
            ps[10] = String.valueOf(roaming.start);
            ps[11] = String.valueOf(roaming.end);
            ps[12] = roaming.codeList;
            ps[13] = null;
            ps[14] = null;

            EncodeParamsForRMDCode black = EncodeParamsForRMDCode.parse(getBlackListOperatorStr());
            ps[15] = String.valueOf(black.start);
            ps[16] = String.valueOf(black.end);
            ps[17] = black.codeList;
            ps[18] = null;
            ps[19] = null;

            ps[20] = getKnownRoamingEventMaskStr();
            ps[21] = getKnownRoamingPicUploadMaskStr();
            ps[22] = getKnownRoamingVideoUploadMaskStr();
            ps[23] = getUnknownRoamingEventMaskStr();
            ps[24] = getUnknownRoamingPicUploadMaskStr();
            ps[25] = getUnknownRoamingVideoUploadMaskStr();
            ps[26] = null;
            ps[27] = null;

            return ps;
        }

        @Override
        public boolean checkParams(String[] ps) {
            boolean check;

            // 1. Base check
            check = super.checkParams(ps);
            // 1.1 Second parameter must be 0 or 1
            check = check && MatcherUtil.matchesRange0_1(ps[1]);
            if (!check) {
                return false;
            }

            // 2. Home Operator List
            int index = 6;
            // Each checkList call starts at the index returned by the previous one, so a wrong
            // length in one block moves every later check.
            MccMncListChecker home = checkList(ps, index, 10);
            if (home == null) {
                return false;
            }
            index = home.startIndex;

            // 3. Roaming Operator List
            MccMncListChecker roaming = checkList(ps, index, 100);
            if (roaming == null) {
                return false;
            }
            index = roaming.startIndex;

            // 4. Black List Operator
            MccMncListChecker black = checkList(ps, index, 20);
            if (black == null) {
                return false;
            }
            index = black.startIndex;

            // The mask checks below read by position, so at least one slot must remain after the
            // blacklist block.
            if (index >= ps.length) {
                return false;
            }

            // 5. Known Roaming Event Mask
            if (!MatcherUtil.matchesRange0_FFFFFF(ps[index])) {
                return false;
            }
            index++;

            // 6. Known Roaming Upload Masks
            if (index + 4 >= ps.length) {
                // Reached when fewer than five slots remain after the known event mask, which
                // covers the two known upload masks and the three unknown-roaming masks read next.
                return false;
            } else {
                // 6.1 Known Roaming Picture Upload Mask
                if (!MatcherUtil.matchesRange0_FFFFFFFF(ps[index])) {
                    return false;
                }
                index++;

                // 6.2 Known Roaming Video Upload Mask
                if (!MatcherUtil.matchesRange0_FFFFFFFF(ps[index])) {
                    return false;
                }
                index++;
            }

            // 7. Unknown Roaming Event Mask
            if (!MatcherUtil.matchesRange0_FFFFFF(ps[index])) {
                return false;
            }
            index++;

            // 8. Unknown Roaming Picture Upload Mask
            if (!MatcherUtil.matchesRange0_FFFFFFFF(ps[index])) {
                return false;
            }
            index++;

            // 9. Unknown Roaming Video Upload Mask
            if (!MatcherUtil.matchesRange0_FFFFFFFF(ps[index])) {
                return false;
            }

            // 10. Check for repeat across all lists
            HashSet<String> tmpSet = new HashSet<>();

            // 10.1
            if (checkRepeat(home.operatorList, tmpSet)) {
                // One set is filled across 10.1 to 10.3 without clearing, so a code that appears
                // twice, within one list or across lists, fails; empty entries are ignored.
                return false;
            }

            // 10.2
            if (checkRepeat(roaming.operatorList, tmpSet)) {
                return false;
            }

            // 10.3
            if (checkRepeat(black.operatorList, tmpSet)) {
                return false;
            }

            // 10.4 Check the merged lists as well
            {
                // getParamsValues reads the inherited params array, not ps, and repeats the merge
                // so the complete lists after the update are also free of duplicates across home,
                // roaming and blacklist.
                String[] originParams = getParamsValues();
                String homeList = originParams[8];
                String roamingList = originParams[13];
                String blackList = originParams[18];

                // mergeList always returns a non-null string, so these splits cannot see null;
                // empty middle fields are skipped by checkRepeat.
                String[] homeOperatorArray = homeList.split(",");
                String[] roamingOperatorArray = roamingList.split(",");
                String[] blackOperatorArray = blackList.split(",");

                // The set from the incoming-only check is cleared so the merged lists are compared
                // only against each other.
                tmpSet.clear();
                if (checkRepeat(Arrays.asList(homeOperatorArray), tmpSet)) {
                    return false;
                }

                if (checkRepeat(Arrays.asList(roamingOperatorArray), tmpSet)) {
                    return false;
                }

                if (checkRepeat(Arrays.asList(blackOperatorArray), tmpSet)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns true on the first repeated non-empty item, relying on HashSet.add returning
         * false for an element already present; items are added to tmpSet as a side effect.
         */
        private static boolean checkRepeat(List<String> list, HashSet<String> tmpSet) {
            for (String item : list) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                if (!tmpSet.add(item)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Validates one block laid out as from, to and then to-from+1 entries, and returns null on
         * any failure. Example: index 6 reads from at 6 and to at 7; with from=1 and to=2 the
         * entries are at 8 and 9, and the returned startIndex is 7+1+2+2=12.
         */
        private static MccMncListChecker checkList(String[] checkParams, int index, int max) {
            // Both the from and the to slot must exist before they are read.
            if (index + 1 >= checkParams.length) {
                return null;
            }
            String fromTemp = checkParams[index];
            index++;
            String toTemp = checkParams[index];

            // Both bounds must be decimal values between 1 and max, so 0 and values beyond the
            // list size are rejected.
            if (!MatcherUtil.matchesRangeDEC(fromTemp, 1, max)
                    || !MatcherUtil.matchesRangeDEC(toTemp, 1, max)) {
                return null;
            }

            int from = NumberUtils.parseInt(fromTemp);
            int to = NumberUtils.parseInt(toTemp);
            if (from > to) {
                return null;
            }

            if (to > max) {
                return null;
            }

            // index now points at the to slot, so the last entry is at index+size and must be
            // within the array.
            int size = to - from + 1;
            if (index + size >= checkParams.length) {
                return null;
            }

            // Empty entries are still added to the list so operatorList keeps one element per
            // position, but they skip the format checks.
            List<String> operatorList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                String operator = checkParams[index + 1 + i];
                operatorList.add(operator);

                if (TextUtils.isEmpty(operator)) {
                    continue;
                }

                // Accepts five or six characters of digits or 'F', for example "11122" or
                // "33344F".
                if (!operator.matches("[0-9F]{5,6}")) {
                    return null;
                }

                // The first three characters (the MCC) must be digits; 'F' is only allowed in the
                // MNC part.
                if (!TextUtils.isDigitsOnly(operator.substring(0, 3))) {
                    return null;
                }

                // Once an 'F' pad appears in the MNC, only 'F' may follow
                String afterMNC = operator.substring(3);
                // Example: "1112F" passes, but "111F2" fails because a digit follows the 'F'.
                boolean foundF = false;
                for (int j = 0; j < afterMNC.length(); j++) {
                    char c = afterMNC.charAt(j);
                    if (c == 'F') {
                        foundF = true;
                    } else {
                        if (foundF) {
                            return null;
                        }
                    }
                }
            }
            // Moves past the to slot, the entries and the two reserved slots, the same step
            // mergeList uses.
            index += 1 + operatorList.size() + 2;

            return new MccMncListChecker(from, to, operatorList, index);
        }

        @Override
        public void decodeParams(String[] ps) {
            // Stores nothing here; the roaming state change is left to
            // FakeRoamingStatusManager.changeByRMD.
            FakeRoamingStatusManager.changeByRMD();
        }



        public static String getModeStr() {
            // Returns "0" when no mode has been stored.
            return TrackAirMMKV.instance().get("AT+GTRMDMODE", "0");
        }

        // Home operator list (up to 10 entries)
        public static String getHomeOperatorListStr() {
            // No default is passed, so callers handle a null result, as mergeList and handleList
            // do.
            return TrackAirMMKV.instance().get("AT+GTRMDHOME_OPERATOR_LIST");
        }

        // Roaming operator list (up to 100 entries)
        public static String getRoamingOperatorListStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDROAMING_OPERATOR_LIST");
        }

        // Blacklist Operator
        public static String getBlackListOperatorStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDBLACK_LIST_OPERATOR");
        }

        // Bit0: PNA # Bit1: PFA # Bit2: MPN # Bit3: MPF # Bit4: DSA # Bit5: BPL # Bit6: BTC # Bit7: STC # Bit8: STT # Bit9: WFS # Bit10: PDP # Bit11: RTL # Bit12: IGN/IGF # Bit13: IGL # Bit14: BTN # Bit15: PSG
        public static String getKnownRoamingEventMaskStr() {
            // Default 0x3D07 sets bits 0, 1, 2, 8, 10, 11, 12 and 13, so by the bit map above PSG,
            // BTN and WFS are off when nothing is stored.
            return TrackAirMMKV.instance().get("AT+GTRMDKNOWN_ROAMING__EVENT_MASK", "3D07");
        }

        // Bit0: PNA # Bit1: PFA # Bit2: MPN # Bit3: MPF # Bit4: DSA # Bit5: BPL # Bit6: BTC # Bit7: STC # Bit8: STT # Bit9: WFS # Bit10: PDP # Bit11: RTL # Bit12: IGN/IGF # Bit13: IGL # Bit14: BTN # Bit15: PSG
        public static String getUnknownRoamingEventMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDUNKNOWN_ROAMING_EVENT_MASK", "3D07");
        }

        public static String getKnownRoamingPicUploadMaskStr() {
            // Upload masks are hex strings of up to eight digits, as checkParams accepts values
            // from 0 to FFFFFFFF.
            return TrackAirMMKV.instance().get("AT+GTRMDKNOWN_ROAMING_PICTURE_UPLOAD_MASK", "0000");
        }

        public static String getKnownRoamingVideoUploadMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDKNOWN_ROAMING_VIDEO_UPLOAD_MASK", "6308");
        }

        public static String getUnknownRoamingPicUploadMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDUNKNOWN_ROAMING_PICTURE_UPLOAD_MASK", "0000");
        }

        public static String getUnknownRoamingVideoUploadMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRMDUNKNOWN_ROAMING_VIDEO_UPLOAD_MASK", "6308");
        }


        public static boolean isKnownRoamingEventMaskEnable(int digit) {
            // Parses the stored hex string as base 16 and then tests bit digit (0 is the lowest)
            // with ByteUtils.isBitEnable.
            long val = NumberUtils.parseLong(getKnownRoamingEventMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }

        public static boolean isUnknownRoamingEventMaskEnable(int digit) {
            long val = NumberUtils.parseLong(getUnknownRoamingEventMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }


        public static boolean isKnownRoamingEventPSG() {
            // Each named getter below is a fixed bit index into the mask, following the bit map
            // comment above getKnownRoamingEventMaskStr.
            return isKnownRoamingEventMaskEnable(15);
        }

        public static boolean isKnownRoamingEventBTN() {
            return isKnownRoamingEventMaskEnable(14);
        }

        public static boolean isKnownRoamingEventIGL() {
            return isKnownRoamingEventMaskEnable(13);
        }

        public static boolean isKnownRoamingEventIGNIGF() {
            return isKnownRoamingEventMaskEnable(12);
        }

        public static boolean isKnownRoamingEventRTL() {
            return isKnownRoamingEventMaskEnable(11);
        }

        public static boolean isKnownRoamingEventPDP() {
            return isKnownRoamingEventMaskEnable(10);
        }

        public static boolean isKnownRoamingEventWFS() {
            return isKnownRoamingEventMaskEnable(9);
        }

        public static boolean isKnownRoamingEventSTT() {
            return isKnownRoamingEventMaskEnable(8);
        }

        public static boolean isKnownRoamingEventSTC() {
            return isKnownRoamingEventMaskEnable(7);
        }

        public static boolean isKnownRoamingEventBTC() {
            return isKnownRoamingEventMaskEnable(6);
        }

        public static boolean isKnownRoamingEventBPL() {
            return isKnownRoamingEventMaskEnable(5);
        }

        public static boolean isKnownRoamingEventDSA() {
            return isKnownRoamingEventMaskEnable(4);
        }

        public static boolean isKnownRoamingEventMPF() {
            return isKnownRoamingEventMaskEnable(3);
        }

        public static boolean isKnownRoamingEventMPN() {
            return isKnownRoamingEventMaskEnable(2);
        }

        public static boolean isKnownRoamingEventPFA() {
            return isKnownRoamingEventMaskEnable(1);
        }

        public static boolean isKnownRoamingEventPNA() {
            return isKnownRoamingEventMaskEnable(0);
        }


        public static boolean isUnknownRoamingEventPSG() {
            // Same bit indices as the known-roaming getters, but read from the unknown-roaming
            // mask.
            return isUnknownRoamingEventMaskEnable(15);
        }

        public static boolean isUnknownRoamingEventBTN() {
            return isUnknownRoamingEventMaskEnable(14);
        }

        public static boolean isUnknownRoamingEventIGL() {
            return isUnknownRoamingEventMaskEnable(13);
        }

        public static boolean isUnknownRoamingEventIGNIGF() {
            return isUnknownRoamingEventMaskEnable(12);
        }

        public static boolean isUnknownRoamingEventRTL() {
            return isUnknownRoamingEventMaskEnable(11);
        }

        public static boolean isUnknownRoamingEventPDP() {
            return isUnknownRoamingEventMaskEnable(10);
        }

        public static boolean isUnknownRoamingEventWFS() {
            return isUnknownRoamingEventMaskEnable(9);
        }

        public static boolean isUnknownRoamingEventSTT() {
            return isUnknownRoamingEventMaskEnable(8);
        }

        public static boolean isUnknownRoamingEventSTC() {
            return isUnknownRoamingEventMaskEnable(7);
        }

        public static boolean isUnknownRoamingEventBTC() {
            return isUnknownRoamingEventMaskEnable(6);
        }

        public static boolean isUnknownRoamingEventBPL() {
            return isUnknownRoamingEventMaskEnable(5);
        }

        public static boolean isUnknownRoamingEventDSA() {
            return isUnknownRoamingEventMaskEnable(4);
        }

        public static boolean isUnknownRoamingEventMPF() {
            return isUnknownRoamingEventMaskEnable(3);
        }

        public static boolean isUnknownRoamingEventMPN() {
            return isUnknownRoamingEventMaskEnable(2);
        }

        public static boolean isUnknownRoamingEventPFA() {
            return isUnknownRoamingEventMaskEnable(1);
        }

        public static boolean isUnknownRoamingEventPNA() {
            return isUnknownRoamingEventMaskEnable(0);
        }

        public static byte getMode() {
            // Parses the stored mode string, which defaults to "0".
            return NumberUtils.parseByte(getModeStr());
        }

        /**
         * Membership uses a prefix match against the stored list; see handleList.
         */
        public static boolean isHomeOperator(String mccmnc) {
            return handleList(mccmnc, getHomeOperatorListStr());
        }

        public static boolean isRoamingOperator(String mccmnc) {
            return handleList(mccmnc, getRoamingOperatorListStr());
        }

        public static boolean isBlackOperator(String mccmnc) {
            return handleList(mccmnc, getBlackListOperatorStr());
        }

        /**
         * Returns true if the non-empty mccmnc starts with any non-empty list entry after all
         * 'F'/'f' padding is removed. Example: list "1112F,33344" becomes "1112,33344", so
         * "111234" matches through "1112".
         */
        private static boolean handleList(String mccmnc, String list) {
            if (TextUtils.isEmpty(mccmnc)) {
                return false;
            } else if (list == null) {
                return false;
            }

            // Removing the padding lets a five-digit entry match a six-character code that begins
            // with the same five digits.
            list = list.replace("F", "");
            list = list.replace("f", "");

            String[] mccmncArray = list.split(",");
            for (String temp : mccmncArray) {
                if (TextUtils.isEmpty(temp)) {
                    continue;
                }

                if (mccmnc.startsWith(temp)) {
                    return true;
                }
            }

            return false;
        }

        /* -------------------- API: Current status ---------------------- */
        public static Boolean isReportRTL() {
            // Unknown roaming is tested first, so its mask wins if both states are reported; null
            // means neither roaming state is active.
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventRTL() :
                        FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventRTL() : null;
        }

        public static Boolean isReportPDP() {
            // Same choice as isReportRTL, for the PDP bit (10).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventPDP() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventPDP() : null;
        }

        public static Boolean isReportIGN_IGF() {
            // Same choice as isReportRTL, for the IGN/IGF bit (12).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventIGNIGF() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventIGNIGF() : null;
        }

        public static Boolean isReportIGL() {
            // Same choice as isReportRTL, for the IGL bit (13).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventIGL() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventIGL() : null;
        }

        public static Boolean isReportMPN() {
            // Same choice as isReportRTL, for the MPN bit (2).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventMPN() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventMPN() : null;
        }

        public static Boolean isReportMPF() {
            // Same choice as isReportRTL, for the MPF bit (3).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventMPF() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventMPF() : null;
        }

        public static Boolean isReportPFA() {
            // Same choice as isReportRTL, for the PFA bit (1).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventPFA() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventPFA() : null;
        }

        public static Boolean isReportPNA() {
            // Same choice as isReportRTL, for the PNA bit (0).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventPNA() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventPNA() : null;
        }

        public static Boolean isReportBTC() {
            // Same choice as isReportRTL, for the BTC bit (6).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventBTC() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventBTC() : null;
        }

        public static Boolean isReportSTC() {
            // Same choice as isReportRTL, for the STC bit (7).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventSTC() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventSTC() : null;
        }

        public static Boolean isReportBPL() {
            // Same choice as isReportRTL, for the BPL bit (5).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventBPL() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventBPL() : null;
        }

        public static Boolean isReportSTT() {
            // Same choice as isReportRTL, for the STT bit (8).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventSTT() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventSTT() : null;
        }

        public static Boolean isReportWFS() {
            // Same choice as isReportRTL, for the WFS bit (9).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventWFS() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventWFS() : null;
        }

        public static Boolean isReportDSA() {
            // Same choice as isReportRTL, for the DSA bit (4).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventDSA() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventDSA() : null;
        }

        public static Boolean isReportBTN() {
            // Same choice as isReportRTL, for the BTN bit (14).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventBTN() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventBTN() : null;
        }

        public static Boolean isReportPSG() {
            // Same choice as isReportRTL, for the PSG bit (15).
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingEventPSG() :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingEventPSG() : null;
        }


        private static boolean isKnownRoamingPicUploadMaskEnable(int digit) {
            // The four private upload-mask helpers parse their stored hex string as base 16 and
            // test one bit, the same way as the event-mask helpers.
            long val = NumberUtils.parseLong(getKnownRoamingPicUploadMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }

        private static boolean isKnownRoamingVideoUploadMaskEnable(int digit) {
            long val = NumberUtils.parseLong(getKnownRoamingVideoUploadMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }

        private static boolean isUnknownRoamingPicUploadMaskEnable(int digit) {
            long val = NumberUtils.parseLong(getUnknownRoamingPicUploadMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }

        private static boolean isUnknownRoamingVideoUploadMaskEnable(int digit) {
            long val = NumberUtils.parseLong(getUnknownRoamingVideoUploadMaskStr(), 16);
            return ByteUtils.isBitEnable(val, digit);
        }

        /**
         * Picks the unknown-roaming picture mask first, then the known one, and returns null when
         * neither roaming state is active; digit is a raw bit index chosen by the caller.
         */
        public static Boolean isUploadPic(int digit) {
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingPicUploadMaskEnable(digit) :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingPicUploadMaskEnable(digit) : null;
        }

        /**
         * Same order of choice as isUploadPic, applied to the two video upload masks.
         */
        public static Boolean isUploadVideo(int digit) {
            return FakeRoamingStatusManager.isUnknownRoaming()
                    ? (Boolean) isUnknownRoamingVideoUploadMaskEnable(digit) :
                    FakeRoamingStatusManager.isKnownRoaming()
                            ? (Boolean) isKnownRoamingVideoUploadMaskEnable(digit) : null;
        }
    }
}
