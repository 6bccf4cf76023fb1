/*
 * Receives output broadcasts from a network query and keeps the operators found by the last search
 * in the NetTofNotify singleton, with which listeners register. onReceive stores each search
 * result list and fans every output code out to the listeners. Callers then read PLMN codes from
 * the stored list, pick the best-ranked operator for a set of PLMNs and attach it to an intent as
 * EXTRA_OPERATOR_INFO, or carry that choice as JSON and put it back later. Operator numerics have
 * the form PLMN plus radio technology joined by a plus sign, and that suffix is ranked through
 * mRatMap.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.android.internal.telephony.OperatorInfo;
import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTofReceiver extends BroadcastReceiver {

    private static final String TAG = "NetTofReceiver";

    /**
     * Broadcasts without an output code are ignored. A search result replaces the stored list
     * outright. Start and finish first call their own callback, and then every code, these
     * included, reaches onOutput.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int output = intent.getIntExtra(NetTofConstants.EXTRA_OUTPUT, -1);
        if (output == -1) {
            return;
        }
        if (output == NetTofConstants.OUTPUT_SEARCH_RESULT) {
            NetTofNotify.INSTANCE.operatorInfoList = intent.getParcelableArrayListExtra(NetTofConstants.EXTRA_RESULT);
            LoggerUtil.i("0F07", TAG, "received " + NetTofNotify.INSTANCE.operatorInfoList);
        } else if (output == NetTofConstants.OUTPUT_START_COMPLETED) {
            NetTofNotify.INSTANCE.forEach(NetTofNotify.Listener::onStarted);
        } else if (output == NetTofConstants.OUTPUT_FINISH) {
            NetTofNotify.INSTANCE.forEach(NetTofNotify.Listener::onCompleted);
        }
        NetTofNotify.INSTANCE.forEach(listener -> listener.onOutput(output));
    }

    /**
     * Splits at the plus sign, so "12345+14" gives ("12345", "14"), and "12345" with no suffix
     * gives ("12345", null).
     */
    private static Pair<String, String> getNumericAndRadioTech(OperatorInfo operatorInfo) {
        String[] split = operatorInfo.getOperatorNumeric().split("\\+");
        return new Pair<>(split[0], split.length > 1 ? split[1] : null);
    }

    /**
     * Singleton state shared by the receiver and its callers; listeners are held by
     * BaseStateManager, whose forEach the receiver uses to call them.
     */
    public static class NetTofNotify extends BaseStateManager<NetTofNotify.Listener> {

        public static final NetTofNotify INSTANCE = new NetTofNotify();

        /**
         * Maps a radio technology suffix to its rank; it is filled once, in the constructor.
         */
        private final HashMap<String, Integer> mRatMap = new HashMap<>();
        /**
         * Null until the first search result and replaced by each later one; the methods below
         * read this list and edit it in place.
         */
        private ArrayList<OperatorInfo> operatorInfoList;

        private NetTofNotify() {
            initRatMap();
        }

        /**
         * Passing no states makes filter keep every entry, so this lists each distinct PLMN
         * whatever its state.
         */
        public List<String> getAllPlmn() {
            return getPlmn();
        }

        /**
         * Removes every entry whose PLMN, the part before the plus sign, equals the given code.
         * Empty input or no stored list leaves everything unchanged.
         */
        public void removeInvalidPlmn(String plmn) {
            if (TextUtils.isEmpty(plmn)) {
                return;
            }
            if (operatorInfoList != null) {
                Iterator<OperatorInfo> iterator = operatorInfoList.iterator();
                while (iterator.hasNext()) {
                    OperatorInfo next = iterator.next();
                    if (Objects.equals(plmn, next.getOperatorNumeric().split("\\+")[0])) {
                        LoggerUtil.i("0F07", TAG, "removeInvalidPlmn=" + next);
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Keeps only available, current and unknown operators and drops any other state.
         */
        public List<String> getAvailablePlmn() {
            return getPlmn(OperatorInfo.State.AVAILABLE, OperatorInfo.State.CURRENT, OperatorInfo.State.UNKNOWN);
        }

        /**
         * Results keep the order of first appearance, with each PLMN listed once. With no stored
         * list the result is empty, never null.
         */
        private List<String> getPlmn(OperatorInfo.State... states) {
            List<String> result = new ArrayList<>();

            if (operatorInfoList != null) {
                for (OperatorInfo operatorInfo : operatorInfoList) {
                    if (filter(operatorInfo, states)) {
                        continue;
                    }
                    Pair<String, String> pair = getNumericAndRadioTech(operatorInfo);
                    if (!result.contains(pair.first)) {
                        result.add(pair.first);
                    }
                }
            }
            return result;
        }

        /**
         * Returns true when the operator should be skipped. A null or empty state list skips
         * nothing; otherwise an operator whose state is not listed is skipped.
         */
        private boolean filter(OperatorInfo operatorInfo, OperatorInfo.State[] states) {
            if (states == null || states.length == 0) {
                return false;
            }
            boolean done = false;
            for (OperatorInfo.State state : states) {
                if (state == operatorInfo.getState()) {
                    done = true;
                    break;
                }
            }
            return !done;

        }

        /**
         * Builds an operator from the first PLMN only, using the code as both names. The intent is
         * left untouched when the list is empty.
         */
        public boolean addUnknownOperatorInfo(Intent intent, List<String> plmnList, Boolean nr) {
            if (CollectionUtils.isEmpty(plmnList)) {
                LoggerUtil.i("0F07", TAG, "addUnknownOperatorInfo list is empty");
                return false;
            }
            String numeric = plmnList.get(0);
            String alpha = numeric;
            // radio technology suffix of the numeric
            String s = String.valueOf(nr == null ? 1 : nr ? 14 : 3);
            // The suffix is 1 when nr is null, 14 when true and 3 when false. So ["12345"] with
            // true gives "12345+14", which mRatMap ranks 4.
            OperatorInfo operatorInfo = new OperatorInfo(alpha, alpha, numeric + "+" + s);
            LoggerUtil.i("0F07", TAG, "addUnknownOperatorInfo, target=" + operatorInfo);
            intent.putExtra(NetTofConstants.EXTRA_OPERATOR_INFO, operatorInfo);
            return true;
        }

        public boolean addBestOperatorInfo(Intent intent, String target) {
            return addBestOperatorInfo(intent, Collections.singletonList(target));
        }

        /**
         * Only operators in the available or current state take part.
         */
        public boolean addBestOperatorInfo(Intent intent, List<String> targetList) {
            return addBestOperatorInfo(intent, targetList, OperatorInfo.State.AVAILABLE, OperatorInfo.State.CURRENT);
        }

        /**
         * Makes the same selection as addBestOperatorInfo, restricted to the same two states.
         */
        public boolean addAnyBestOperatorInfo(Intent intent, List<String> targetList) {
            return addBestOperatorInfo(intent, targetList);
        }

        /**
         * Among operators in the given states whose PLMN is in targetList, picks the one whose
         * suffix has the highest rank; on a tie the earlier one stays. For suffixes 3, 14 and 2,
         * the ranks 3, 4 and 2 make the second entry win. An entry with no suffix or an unranked
         * suffix only fills an empty choice and is replaced by any later ranked entry.
         */
        private boolean addBestOperatorInfo(Intent intent, List<String> targetList, OperatorInfo.State... states) {
            if (operatorInfoList != null) {
                // Starts below the lowest rank, -1, so any ranked entry beats it.
                int maxRank = -2;
                OperatorInfo target = null;
                for (OperatorInfo operatorInfo : operatorInfoList) {
                    if (filter(operatorInfo, states)) {
                        continue;
                    }
                    // 选择网络制式最好的运营商
                    String[] numericAndRadioTech = operatorInfo.getOperatorNumeric().split("\\+");
                    // 过滤掉不需要的运营商
                    if (!targetList.contains(numericAndRadioTech[0])) {
                        continue;
                    }

                    boolean valid = true;
                    if (numericAndRadioTech.length > 1) {
                        Integer rank = mRatMap.get(numericAndRadioTech[1]);
                        if (rank == null) {
                            valid = false;
                        } else if (rank <= maxRank) {
                            continue;
                        } else {
                            maxRank = rank;
                        }
                    } else {
                        valid = false;
                    }

                    // The fallback lets an operator be chosen even when none has a known suffix.
                    if (valid || target == null) {
                        target = operatorInfo;
                    }
                }
                if (target != null) {
                    intent.putExtra(NetTofConstants.EXTRA_OPERATOR_INFO, target);
                    LoggerUtil.i("0F07", TAG, "addBestOperatorInfo, target=" + target);
                    return true;
                }
                LoggerUtil.i("0F07", TAG, "can't find BestOperatorInfo, target list=" + targetList + ", received=" + operatorInfoList);
            }
            // With no stored list this returns false without logging.
            return false;
        }

        /**
         * Returns null when the intent carries no operator. Otherwise it returns the PLMN and a
         * JSON text holding both names and the full numeric, suffix included.
         */
        public Pair<String, String> getOperatorInfoJson(Intent intent) {
            OperatorInfo operatorInfo = intent.getParcelableExtra(NetTofConstants.EXTRA_OPERATOR_INFO);
            if (operatorInfo == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("alpha_long", operatorInfo.getOperatorAlphaLong());
                json.put("alpha_short", operatorInfo.getOperatorAlphaShort());
                json.put("numeric", operatorInfo.getOperatorNumeric());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new Pair<>(NetTofReceiver.getNumericAndRadioTech(operatorInfo).first, json.toString());
        }

        /**
         * Reverses getOperatorInfoJson. All three keys must be present and non-empty, since
         * optString yields an empty string for a missing key, and malformed JSON also gives false.
         * Only success writes the extra.
         */
        public boolean setOperatorInfoFromJson(Intent intent, String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String alphaLong = jsonObject.optString("alpha_long");
                String alphaShort = jsonObject.optString("alpha_short");
                String numeric = jsonObject.optString("numeric");
                if (StringUtils.isEmpty(alphaLong) || StringUtils.isEmpty(alphaShort) || StringUtils.isEmpty(numeric)) {
                    return false;
                }
                intent.putExtra(NetTofConstants.EXTRA_OPERATOR_INFO,
                        new OperatorInfo(alphaLong, alphaShort, numeric));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Adding a listener triggers nothing here.
         */
        @Override
        protected void onAddListener(Listener listener) {
        }

        // rank of each radio technology, higher is better
        private void initRatMap() {
            // A suffix missing from this map, such as 18, counts as unranked in
            // addBestOperatorInfo.
            mRatMap.put(String.valueOf(0), -1);
            mRatMap.put(String.valueOf(1), 2);
            mRatMap.put(String.valueOf(2), 2);
            mRatMap.put(String.valueOf(3), 3);
            mRatMap.put(String.valueOf(4), 2);
            mRatMap.put(String.valueOf(5), 2);
            mRatMap.put(String.valueOf(6), 2);
            mRatMap.put(String.valueOf(7), 3);
            mRatMap.put(String.valueOf(8), 3);
            mRatMap.put(String.valueOf(9), 3);
            mRatMap.put(String.valueOf(10), 3);
            mRatMap.put(String.valueOf(11), 3);
            mRatMap.put(String.valueOf(12), 3);
            mRatMap.put(String.valueOf(13), 3);
            mRatMap.put(String.valueOf(14), 4);
            mRatMap.put(String.valueOf(19), 4);
            mRatMap.put(String.valueOf(15), 3);
            mRatMap.put(String.valueOf(16), 2);
            mRatMap.put(String.valueOf(17), 3);
        }

        /**
         * onStarted and onCompleted fire for the start-completed and finish outputs; onOutput
         * fires for every output code.
         */
        public interface Listener {
            void onCompleted();

            void onStarted();

            void onOutput(int output);
        }
    }
}
