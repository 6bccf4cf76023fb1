/*
 * Tracks the phone's current call so callers can ask for its direction and number, and logs data,
 * radio and cell changes. init registers three PhoneStateListener objects with a TelephonyManager.
 * The first keeps the last non-empty number from plain call-state callbacks. The second keeps the
 * precise foreground call state and whether the call is incoming, and asks for speakerphone when a
 * call dials or becomes active. The third only writes log lines. The two call listeners write
 * volatile static fields that getCallState reads, so getCallState returns null until init has run
 * and both a precise state and a number have arrived.
 */
package com.ralravex.dashcam.device.systemapi;

import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.DataConnectionRealTimeInfo;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.PreciseDataConnectionState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.util.List;
import java.util.Objects;

public class PreciseCallStateManager {

    /**
     * Shared by the two call listeners and the top-level methods; otherStateListener declares its
     * own TAG, which hides this one inside its body.
     */
    private static final String TAG = "PreciseCallState";

    // Integer.MIN_VALUE means no precise call state has been received yet
    private static volatile int foregroundCallState = Integer.MIN_VALUE;
    /**
     * Set to true when the ringing call is INCOMING and to false when the foreground call is
     * DIALING; other updates leave it unchanged. It therefore keeps the direction of the last call
     * that rang or dialed. It starts as false.
     */
    private static volatile boolean isIncoming;
    /**
     * Only overwritten with a non-empty number, so an empty number reported at idle does not clear
     * it. The last number stays after the call ends, and it is null until the first non-empty
     * report.
     */
    private static volatile String phoneNumber;

    /**
     * Listens for plain call-state changes, which are the only source of the number that
     * getCallState returns.
     */
    private static final PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Callbacks can report an empty number, for example when the call goes idle. Skipping
            // them keeps the last real number available.
            if (!TextUtils.isEmpty(phoneNumber)) {
                PreciseCallStateManager.phoneNumber = phoneNumber;
            }
            // Here phoneNumber is the callback parameter, which hides the static field, so the log
            // shows the raw value even when it was empty and the field was not updated.
            LoggerUtil.i("06", TAG, "phone number=" + phoneNumber);
        }
    };

    /**
     * Receives the ringing, background and foreground states in one callback. Only the foreground
     * state is stored; the others are used for the direction check and the log line.
     */
    private static final PhoneStateListener preciseCallStateListener = new PhoneStateListener() {
        @Override
        public void onPreciseCallStateChanged(PreciseCallState callState) {
            int ringingCallState = callState.getRingingCallState();
            int backgroundCallState = callState.getBackgroundCallState();
            // Stored before the checks below, so they and getCallState see the same value.
            foregroundCallState = callState.getForegroundCallState();
            int preciseDisconnectCause = callState.getPreciseDisconnectCause();
            int disconnectCause = callState.getDisconnectCause();

            // When a callback has both a ringing INCOMING state and a foreground DIALING state,
            // the incoming branch wins because it is checked first.
            if (ringingCallState == PreciseCallState.PRECISE_CALL_STATE_INCOMING) {
                isIncoming = true;
            } else if (foregroundCallState == PreciseCallState.PRECISE_CALL_STATE_DIALING) {
                isIncoming = false;
            }

            // Both DIALING and ACTIVE post a request, and each matching callback posts a new one.
            // An outgoing call that goes from dialing to active therefore posts at least two
            // requests.
            if (foregroundCallState == PreciseCallState.PRECISE_CALL_STATE_ACTIVE ||
                    foregroundCallState == PreciseCallState.PRECISE_CALL_STATE_DIALING) {
                // The request runs one second later on the app's main thread, not on the callback
                // thread. It is not cancelled if the call ends within that second.
                Utils.getApp().getMainThreadHandler().postDelayed(() -> {
                    LoggerUtil.i("06", TAG, "set Speakerphone on");
                    Telephony.setSpeakerphoneOn(true);
                }, 1000L);
            }
            // The thread name is included because this callback may run on a different thread from
            // the posted speakerphone request.
            LoggerUtil.i("06", TAG, Thread.currentThread().getName()
                    + " ringingCallState=" + Telephony.getPreciseCallState(ringingCallState)
                    + ", backgroundCallState=" + Telephony.getPreciseCallState(backgroundCallState)
                    + ", foregroundCallState=" + Telephony.getPreciseCallState(foregroundCallState)
                    + ", preciseDisconnectCause=" + preciseDisconnectCause
                    + ", disconnectCause=" + disconnectCause);
        }
    };

    /**
     * Only logs changes; it sets no field that the call-state logic reads. Its one piece of state
     * is the last APN, used to avoid repeated log lines.
     */
    private static final PhoneStateListener otherStateListener = new PhoneStateListener() {

        private static final String TAG = "MyPhoneState";
        // The APN from the previous precise data-connection callback. It is null before the first
        // callback.
        private String lastDataConnectionApn;

        @Override
        public void onPreciseDataConnectionStateChanged(PreciseDataConnectionState
                                                                dataConnectionState) {
            // A null state is ignored and leaves lastDataConnectionApn unchanged.
            if (dataConnectionState == null) {
                return;
            }

            String dataConnectionApn = dataConnectionState.getDataConnectionApn();
            // Objects.equals treats two nulls as equal, so the full state is logged only when the
            // APN differs from the last one. A repeated callback for the same APN is not logged.
            if (!Objects.equals(dataConnectionApn, lastDataConnectionApn)) {
                LoggerUtil.w("06", TAG, dataConnectionState.toString());
            }
            // Updated whether or not a line was logged, so the next comparison is against the
            // newest APN.
            lastDataConnectionApn = dataConnectionApn;
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            LoggerUtil.w("06", TAG, "mobile data enabled=" + enabled);
        }

        @Override
        public void onRadioPowerStateChanged(int powerState) {
            // Each of the three known radio power constants gets its own text; any other value is
            // logged with its number.
            switch (powerState) {
                case TelephonyManager.RADIO_POWER_OFF:
                    LoggerUtil.w("06", TAG, "radio_power_off");
                    break;
                case TelephonyManager.RADIO_POWER_ON:
                    LoggerUtil.w("06", TAG, "radio_power_on");
                    break;
                case TelephonyManager.RADIO_POWER_UNAVAILABLE:
                    LoggerUtil.w("06", TAG, "radio_power_unavailable");
                    break;
                default:
                    LoggerUtil.w("06", TAG, "unknown radio power=" + powerState);
                    break;
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // The network type is added unchanged to every branch; only the connection state
            // selects the text.
            switch (state) {
                case TelephonyManager.DATA_CONNECTING:
                    LoggerUtil.w("06", TAG, "data connecting, network type=" + networkType);
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    LoggerUtil.w("06", TAG, "data connected, network type=" + networkType);
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    LoggerUtil.w("06", TAG, "data disconnected, network type=" + networkType);
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    LoggerUtil.w("06", TAG, "data suspended, network type=" + networkType);
                    break;
                default:
                    LoggerUtil.w("06", TAG, "unknown data connection=" + state
                            + ", network type=" + networkType);
                    break;
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            // getRegisteredCell always returns a builder. Any exception thrown while reading the
            // cell objects is caught here and logged with its stack trace, so it does not leave
            // the callback.
            try {
                LoggerUtil.w("06", TAG, getRegisteredCell(cellInfos).toString());
            } catch (Exception e) {
                LoggerUtil.e("06", TAG, "onCellInfoChanged="
                        + LoggerUtil.getStackTraceString(e));
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            try {
                // Any exception thrown while formatting the location is caught and logged instead
                // of leaving the callback.
                LoggerUtil.w("06", TAG, "cell location=" + getCellLocation(location));
            } catch (Exception e) {
                LoggerUtil.e("06", TAG, "onCellLocationChanged="
                        + LoggerUtil.getStackTraceString(e));
            }
        }

        @Override
        public void onDataConnectionRealTimeInfoChanged(
                DataConnectionRealTimeInfo dcRtInfo) {
            long time = dcRtInfo.getTime();
            String timeDesc;
            // Long.MAX_VALUE is reported as unknown and is not passed to the date formatter.
            if (time == Long.MAX_VALUE) {
                timeDesc = "unknown";
            } else {
                timeDesc = DateTimeUtil.getYyyyMMddHHmmss(time);
            }
            int dcPowerState = dcRtInfo.getDcPowerState();
            // The cases 1, 2 and 3 and Integer.MAX_VALUE use the labels written in the log text;
            // any other value is logged as its number.
            switch (dcPowerState) {
                case 1:
                    LoggerUtil.w("06", TAG, "dc power low, time=" + timeDesc);
                    break;
                case 2:
                    LoggerUtil.w("06", TAG, "dc power medium, time=" + timeDesc);
                    break;
                case 3:
                    LoggerUtil.w("06", TAG, "dc power high, time=" + timeDesc);
                    break;
                case Integer.MAX_VALUE:
                    LoggerUtil.w("06", TAG, "dc power unknown, time=" + timeDesc);
                    break;
                default:
                    LoggerUtil.w("06", TAG, "unknown dc power="
                            + dcPowerState + ", time=" + timeDesc);
                    break;
            }
        }

        @Override
        public void onDataActivationStateChanged(int activationState) {
            // Each of the five SIM activation constants is logged by name, and any other value is
            // logged as its number.
            switch (activationState) {
                case TelephonyManager.SIM_ACTIVATION_STATE_UNKNOWN:
                    LoggerUtil.w("06", TAG, "data activation unknown");
                    break;
                case TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATING:
                    LoggerUtil.w("06", TAG, "data activation activating");
                    break;
                case TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED:
                    LoggerUtil.w("06", TAG, "data activation activated");
                    break;
                case TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED:
                    LoggerUtil.w("06", TAG, "data activation deactivated");
                    break;
                case TelephonyManager.SIM_ACTIVATION_STATE_RESTRICTED:
                    LoggerUtil.w("06", TAG, "data activation restricted");
                    break;
                default:
                    LoggerUtil.w("06", TAG, "unknown data activation=" + activationState);
                    break;
            }
        }
    };

    /**
     * Builds a one-line text for a GSM or CDMA location and reports any other subclass by its
     * class name only.
     */
    private static String getCellLocation(CellLocation location) {
        StringBuilder builder = new StringBuilder();
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
            builder.append("Gsm")
                    .append(", cid=").append(gsmCellLocation.getCid())
                    .append(", lac=").append(gsmCellLocation.getLac())
                    .append(", psc=").append(gsmCellLocation.getPsc());
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
            builder.append("Cdma")
                    .append(", NetworkId=").append(cdmaCellLocation.getNetworkId())
                    .append(", SystemId=").append(cdmaCellLocation.getSystemId())
                    .append(", BaseStationId=").append(cdmaCellLocation.getBaseStationId())
                    .append(", BaseStationLatitude=").append(cdmaCellLocation.getBaseStationLatitude())
                    .append(", BaseStationLongitude=").append(cdmaCellLocation.getBaseStationLongitude());
        } else {
            // This branch calls getClass on location, so it needs a non-null argument.
            builder.append("other cell location=").append(location.getClass().getSimpleName());
        }
        return builder.toString();
    }


    /**
     * Returns a builder that starts with "Registered cell=". A null or empty list returns only
     * that prefix. Otherwise a newline follows, and entries that are not registered are skipped.
     * The first registered entry adds its common fields and its type-specific fields, then the
     * method returns. If no entry is registered, the result is the prefix and the newline. The
     * method returns the StringBuilder itself so a caller can keep appending.
     */
    public static StringBuilder getRegisteredCell(List<CellInfo> cellInfos) {

        int cellConnectionStatus;
        long timeStamp;

        StringBuilder builder = new StringBuilder();

        builder.append("Registered cell=");

        // Returning before the newline lets the caller tell "no list" apart from "no registered
        // cell", which ends in a newline.
        if (cellInfos == null || cellInfos.isEmpty()) {
            return builder;
        }
        builder.append("\n");

        CellIdentity cell;
        CellSignalStrength cellSignalStrength;
        for (CellInfo info : cellInfos) {
            // Entries that are not registered are skipped, so only the first registered entry in
            // list order is described.
            if (!info.isRegistered()) {
                continue;
            }
            builder.append("cell class name=").append(info.getClass().getSimpleName());
            // The connection status needs API level P; on older devices this part is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus = info.getCellConnectionStatus();
                builder.append(", ").append(getCellConnectionStatus(cellConnectionStatus));
            }
            timeStamp = info.getTimeStamp();
            builder.append(", timeStamp=").append(timeStamp).append("ns");
            cell = info.getCellIdentity();
            cellSignalStrength = info.getCellSignalStrength();

            // These identity getters need API level P and a non-null identity; otherwise the
            // common identity fields are left out.
            if (cell != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String mcc = cell.getMccString();
                String mnc = cell.getMncString();
                int channelNumber = cell.getChannelNumber();
                int type = cell.getType();
                CharSequence operatorAlphaShort = cell.getOperatorAlphaShort();
                CharSequence operatorAlphaLong = cell.getOperatorAlphaLong();
                builder.append(", mcc=").append(mcc)
                        .append(", mnc=").append(mnc)
                        .append(", channelNumber=").append(channelNumber)
                        .append(", type=").append(type)
                        .append(", operatorAlphaShort=").append(operatorAlphaShort)
                        .append(", operatorAlphaLong=").append(operatorAlphaLong);
            }

            // The common signal values are added before the type-specific fields. They appear
            // whenever the strength object is not null.
            if (cellSignalStrength != null) {

                boolean isValid = cellSignalStrength.isValid();
                int asuLevel = cellSignalStrength.getAsuLevel();
                int dbm = cellSignalStrength.getDbm();
                int level = cellSignalStrength.getLevel();
                builder.append(", valid=").append(isValid)
                        .append(", asuLevel=").append(asuLevel)
                        .append(", dbm=").append(dbm)
                        .append(", level=").append(level);
            }

            // Each technology branch adds its own fields and returns, so only one registered cell
            // is ever described.
            if (info instanceof CellInfoCdma) {
                CellInfoCdma cdmaInfo = (CellInfoCdma) info;
                CellIdentityCdma cellIdentity = cdmaInfo.getCellIdentity();
                cdmaInfo.getCellSignalStrength();
                builder.append(", NetworkId=").append(cellIdentity.getNetworkId())
                        .append(", SystemId=").append(cellIdentity.getSystemId())
                        .append(", BasestationId=").append(cellIdentity.getBasestationId())
                        .append(", Latitude=").append(cellIdentity.getLatitude())
                        .append(", Longitude=").append(cellIdentity.getLongitude());
                return builder;
            }

            if (info instanceof CellInfoGsm) {
                CellInfoGsm gsmInfo = (CellInfoGsm) info;
                CellIdentityGsm cellIdentity = gsmInfo.getCellIdentity();
                gsmInfo.getCellSignalStrength();
                builder.append(", Cid=").append(cellIdentity.getCid())
                        .append(", Lac=").append(cellIdentity.getLac());
                // BSIC and ARFCN are added only on API level N and above; the fields around them
                // do not depend on the level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.append(", Bsic=").append(cellIdentity.getBsic())
                            .append(", Arfcn=").append(cellIdentity.getArfcn());
                }
                builder.append(", Psc=").append(cellIdentity.getPsc());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.append(", MNO=").append(cellIdentity.getMobileNetworkOperator());
                }
                return builder;
            }

            if (info instanceof CellInfoLte) {
                CellInfoLte lteInfo = (CellInfoLte) info;
                CellIdentityLte cellIdentity = lteInfo.getCellIdentity();
                lteInfo.getCellSignalStrength();
                builder.append(", Ci=").append(cellIdentity.getCi())
                        .append(", Pci=").append(cellIdentity.getPci())
                        .append(", Tac=").append(cellIdentity.getTac());
                // EARFCN needs API level N, and bandwidth and operator need API level P, so an
                // older device prints fewer LTE fields.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.append(", Earfcn=").append(cellIdentity.getEarfcn());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.append(", Bandwidth=").append(cellIdentity.getBandwidth())
                            .append(", MNO=").append(cellIdentity.getMobileNetworkOperator());
                }
                return builder;
            }

            if (info instanceof CellInfoWcdma) {
                CellInfoWcdma wcdmaInfo = (CellInfoWcdma) info;
                CellIdentityWcdma cellIdentity = wcdmaInfo.getCellIdentity();
                wcdmaInfo.getCellSignalStrength();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.append(", MNO=").append(cellIdentity.getMobileNetworkOperator());
                }
                builder.append(", Cid=").append(cellIdentity.getCid())
                        .append(", Psc=").append(cellIdentity.getPsc())
                        .append(", Lac=").append(cellIdentity.getLac());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.append(", Uarfcn=").append(cellIdentity.getUarfcn());
                }
                return builder;
            }

            // The NR and TD-SCDMA classes are checked only on API level Q and above; on older
            // levels these cells fall through to the return below with only their common fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (info instanceof CellInfoNr) {
                    CellInfoNr cellInfoNr = (CellInfoNr) info;
                    cell = cellInfoNr.getCellIdentity();
                    // CellInfoNr returns a general CellIdentity, so the NR fields are added only
                    // after this type check.
                    if (cell instanceof CellIdentityNr) {
                        CellIdentityNr cellIdentityNr = (CellIdentityNr) cell;
                        builder.append(", Pci=").append(cellIdentityNr.getPci())
                                .append(", Tac=").append(cellIdentityNr.getTac())
                                .append(", Nci=").append(cellIdentityNr.getNci())
                                .append(", Nrarfcn=").append(cellIdentityNr.getNrarfcn());
                    }
                    cellInfoNr.getCellSignalStrength();
                    return builder;
                }

                if (info instanceof CellInfoTdscdma) {
                    CellInfoTdscdma tdscdmaInfo = (CellInfoTdscdma) info;
                    CellIdentityTdscdma cellIdentity = tdscdmaInfo.getCellIdentity();
                    tdscdmaInfo.getCellSignalStrength();
                    builder.append(", Lac=").append(cellIdentity.getLac())
                            .append(", Cid=").append(cellIdentity.getCid())
                            .append(", Uarfcn=").append(cellIdentity.getUarfcn())
                            .append(", Cpid=").append(cellIdentity.getCpid());
                    builder.append(", MNO=").append(cellIdentity.getMobileNetworkOperator());
                    return builder;
                }
            }
            // An unknown subclass still ends the loop, so a registered cell of another type stops
            // the search with its common fields only.
            return builder;
        }
        // Reached only when the list has entries but none of them is registered.
        return builder;
    }

    /**
     * Turns the four CellInfo connection constants into words. Any other value gives just
     * "cellConnectionStatus=" with nothing after it, because there is no default case.
     */
    private static String getCellConnectionStatus(int connectionStatus) {
        StringBuilder builder = new StringBuilder();
        builder.append("cellConnectionStatus=");
        switch (connectionStatus) {
            case CellInfo.CONNECTION_NONE:
                builder.append("none");
                break;
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                builder.append("primary_serving");
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                builder.append("secondary_serving");
                break;
            case CellInfo.CONNECTION_UNKNOWN:
                builder.append("unknown");
                break;
        }
        return builder.toString();
    }

    /**
     * Must be called before getCallState can return anything, because the listeners are the only
     * writers of its fields. Each listener is registered with its own event mask.
     */
    public static void init(TelephonyManager telephonyManager) {
        telephonyManager.listen(preciseCallStateListener,
                PhoneStateListener.LISTEN_PRECISE_CALL_STATE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // These events all go to the logging listener, so adding a flag here only adds log output.
        // The matching callback must also be overridden to have any effect.
        int otherEvents = PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_DATA_ACTIVATION_STATE
                | PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_DATA_CONNECTION_REAL_TIME_INFO;
        // The user mobile data event is added only on API level P and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            otherEvents |= PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE;
        }
        telephonyManager.listen(otherStateListener, otherEvents);
    }

    /**
     * Returns a Pair of (isIncoming, number), or null when init has not run, no number or precise
     * state has arrived, or the foreground state is not one of the five below. For example, ACTIVE
     * after an INCOMING ring gives (true, number), and ALERTING gives (false, number). After the
     * call goes idle the method returns null even though the number is kept.
     */
    public static Pair<Boolean, String> getCallState() {
        if (foregroundCallState != Integer.MIN_VALUE &&
                phoneNumber != null) {
            switch (foregroundCallState) {
                // Only an active call uses the recorded direction; the other cases below take
                // their direction from the state alone.
                case PreciseCallState.PRECISE_CALL_STATE_ACTIVE:
                    if (isIncoming) {
                        return new Pair<>(true, phoneNumber);
                    } else {
                        return new Pair<>(false, phoneNumber);
                    }
                // HOLDING is grouped with INCOMING and reported as incoming, whatever isIncoming
                // holds.
                case PreciseCallState.PRECISE_CALL_STATE_HOLDING:
                case PreciseCallState.PRECISE_CALL_STATE_INCOMING:
                    return new Pair<>(true, phoneNumber);
                case PreciseCallState.PRECISE_CALL_STATE_DIALING:
                case PreciseCallState.PRECISE_CALL_STATE_ALERTING:
                    return new Pair<>(false, phoneNumber);
                default:
                    return null;
            }
        }
        return null;
    }
}
