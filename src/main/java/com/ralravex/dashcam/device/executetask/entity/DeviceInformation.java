package com.ralravex.dashcam.device.executetask.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.telephony.AccessNetworkConstants;
import android.telephony.AccessNetworkUtils;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The modem's and the SIM's values, read from TelephonyManager on every call: identities, SIM state,
 * signal (CSQ form), registered and neighbour cells, bands and DNS servers.
 */
public class DeviceInformation {

    private static final String PREFS_NAME = "device_information";
    private static final String KEY_LAST_IMEI = "last_imei";

    /**
     * CSQ value for "not known or not detectable".
     */
    private static final int CSQ_UNKNOWN = 99;

    private static volatile DeviceInformation sInstance;

    /**
     * The application, as the latest caller gave it (one and the same in a running app).
     */
    private volatile Context mContext;
    private volatile TelephonyManager mTelephonyManager;
    private volatile String mImei;

    private DeviceInformation() {
    }

    public static DeviceInformation getInstance(Context context) {
        if (null == sInstance) {
            synchronized (DeviceInformation.class) {
                if (null == sInstance) {
                    sInstance = new DeviceInformation();
                }
            }
        }
        Context app = context.getApplicationContext();
        if (sInstance.mContext != app) {
            sInstance.mContext = app;
            sInstance.mTelephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return sInstance;
    }

    /**
     * The IMEI read once; while the modem has given none yet, every call asks again.
     */
    public String getImei() {
        if (TextUtils.isEmpty(mImei)) {
            return getImeiDirectly();
        }
        return mImei;
    }

    /**
     * Asks the modem now; an IMEI it gives is kept as the last known one. Never null.
     */
    public String getImeiDirectly() {
        String imei = null;
        try {
            imei = mTelephonyManager.getImei();
        } catch (SecurityException | UnsupportedOperationException ignored) {
        }
        if (TextUtils.isEmpty(imei)) {
            return "";
        }
        mImei = imei;
        if (!imei.equals(getLastImei())) {
            getPrefs().edit().putString(KEY_LAST_IMEI, imei).apply();
        }
        return imei;
    }

    /**
     * The last IMEI the modem gave, kept across restarts.
     */
    public String getLastImei() {
        return getPrefs().getString(KEY_LAST_IMEI, null);
    }

    public String getImsi() {
        try {
            return nonNull(mTelephonyManager.getSubscriberId());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public String getIcCid() {
        try {
            return nonNull(mTelephonyManager.getSimSerialNumber());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public int getSimState() {
        return mTelephonyManager.getSimState();
    }

    public boolean checkSimReady() {
        return getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSmsCapable() {
        return mTelephonyManager.isSmsCapable();
    }

    /**
     * Signal of the registered cell as the CSQ rssi: 0 (-113 dBm or less) to 31 (-51 dBm or more),
     * 99 when not known.
     */
    public int getSingle() {
        CellInfo cellInfo = getRegisteredCellInfo();
        if (cellInfo == null) {
            return CSQ_UNKNOWN;
        }
        int dbm = cellInfo.getCellSignalStrength().getDbm();
        if (dbm == CellInfo.UNAVAILABLE) {
            return CSQ_UNKNOWN;
        }
        return Math.max(0, Math.min(31, (dbm + 113) / 2));
    }

    /**
     * Channel bit error rate as in CSQ: 0 to 7, 99 when not known (only GSM reports it).
     */
    public int getBer() {
        CellInfo cellInfo = getRegisteredCellInfo();
        if (cellInfo instanceof CellInfoGsm) {
            CellSignalStrengthGsm strength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            int ber = strength.getBitErrorRate();
            if (ber >= 0 && ber <= 7) {
                return ber;
            }
        }
        return CSQ_UNKNOWN;
    }

    /**
     * MCC of the network the modem is registered on ("" when none).
     */
    public String getMcc() {
        String operator = mTelephonyManager.getNetworkOperator();
        if (operator == null || operator.length() < 5) {
            return "";
        }
        return operator.substring(0, 3);
    }

    public String getMnc() {
        String operator = mTelephonyManager.getNetworkOperator();
        if (operator == null || operator.length() < 5) {
            return "";
        }
        return operator.substring(3);
    }

    /**
     * LAC (TAC on LTE) of the registered cell, -1 when none.
     */
    public int getLac() {
        CellEntity cell = getRegisterCell();
        return cell == null ? -1 : cell.lac;
    }

    /**
     * Cell id of the registered cell, -1 when none.
     */
    public int getCellId() {
        CellEntity cell = getRegisterCell();
        return cell == null ? -1 : (int) cell.cellID;
    }

    /**
     * The registered (serving) cell, or null when the modem is on none.
     */
    public CellEntity getRegisterCell() {
        CellInfo cellInfo = getRegisteredCellInfo();
        return cellInfo == null ? null : toCellEntity(cellInfo);
    }

    /**
     * Every GSM, WCDMA and LTE cell the modem sees, the registered ones first. A new list each call.
     */
    public List<CellEntity> getAllCellInfo() {
        List<CellEntity> registered = new ArrayList<>();
        List<CellEntity> neighbours = new ArrayList<>();
        for (CellInfo cellInfo : readCellInfo()) {
            CellEntity entity = toCellEntity(cellInfo);
            if (entity == null) {
                continue;
            }
            if (entity.registered) {
                registered.add(entity);
            } else {
                neighbours.add(entity);
            }
        }
        registered.addAll(neighbours);
        return registered;
    }

    /**
     * E-UTRA band of the registered LTE cell, from its EARFCN; 0xFF when not on LTE or not known.
     */
    public int getLteBand() {
        CellInfo cellInfo = getRegisteredCellInfo();
        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
            int band = AccessNetworkUtils.getOperatingBandForEarfcn(identity.getEarfcn());
            if (band != AccessNetworkUtils.INVALID_BAND) {
                return band;
            }
        }
        return 0xFF;
    }

    /**
     * UTRA band of the registered WCDMA cell and its frequency in MHz (0 when the band has none of
     * the common ones), from its UARFCN; null when not on WCDMA or not known.
     */
    public Pair<Integer, Integer> getWcdmaBand() {
        CellInfo cellInfo = getRegisteredCellInfo();
        if (!(cellInfo instanceof CellInfoWcdma)) {
            return null;
        }
        CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
        int band = AccessNetworkUtils.getOperatingBandForUarfcn(identity.getUarfcn());
        if (band == AccessNetworkUtils.INVALID_BAND) {
            return null;
        }
        int frequency;
        switch (band) {
            case AccessNetworkConstants.UtranBand.BAND_1:
                frequency = 2100;
                break;
            case AccessNetworkConstants.UtranBand.BAND_2:
                frequency = 1900;
                break;
            case AccessNetworkConstants.UtranBand.BAND_3:
                frequency = 1800;
                break;
            case AccessNetworkConstants.UtranBand.BAND_5:
                frequency = 850;
                break;
            case AccessNetworkConstants.UtranBand.BAND_6:
            case AccessNetworkConstants.UtranBand.BAND_19:
                frequency = 800;
                break;
            case AccessNetworkConstants.UtranBand.BAND_8:
                frequency = 900;
                break;
            default:
                frequency = 0;
                break;
        }
        return new Pair<>(band, frequency);
    }

    /**
     * Frequency in MHz (850, 900, 1800 or 1900) of the registered GSM cell, from its ARFCN; 0 when
     * not on GSM or not known.
     */
    public int getGsmFrequency() {
        CellInfo cellInfo = getRegisteredCellInfo();
        if (!(cellInfo instanceof CellInfoGsm)) {
            return 0;
        }
        CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
        switch (AccessNetworkUtils.getOperatingBandForArfcn(identity.getArfcn())) {
            case AccessNetworkConstants.GeranBand.BAND_850:
                return 850;
            case AccessNetworkConstants.GeranBand.BAND_P900:
            case AccessNetworkConstants.GeranBand.BAND_E900:
            case AccessNetworkConstants.GeranBand.BAND_R900:
            case AccessNetworkConstants.GeranBand.BAND_ER900:
                return 900;
            case AccessNetworkConstants.GeranBand.BAND_DCS1800:
                return 1800;
            case AccessNetworkConstants.GeranBand.BAND_PCS1900:
                return 1900;
            default:
                return 0;
        }
    }

    /**
     * DNS servers of the active network, or null when there is none.
     */
    public String[] getDNS(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        LinkProperties linkProperties = network == null ? null : cm.getLinkProperties(network);
        if (linkProperties == null) {
            return null;
        }
        List<InetAddress> servers = linkProperties.getDnsServers();
        String[] dns = new String[servers.size()];
        for (int i = 0; i < dns.length; i++) {
            dns[i] = servers.get(i).getHostAddress();
        }
        return dns;
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<CellInfo> readCellInfo() {
        List<CellInfo> list = null;
        try {
            list = mTelephonyManager.getAllCellInfo();
        } catch (SecurityException ignored) {
        }
        return list == null ? new ArrayList<>() : list;
    }

    private CellInfo getRegisteredCellInfo() {
        for (CellInfo cellInfo : readCellInfo()) {
            if (cellInfo.isRegistered() && (cellInfo instanceof CellInfoGsm
                    || cellInfo instanceof CellInfoWcdma || cellInfo instanceof CellInfoLte)) {
                return cellInfo;
            }
        }
        return null;
    }

    private static CellEntity toCellEntity(CellInfo cellInfo) {
        CellEntity entity = new CellEntity();
        String mcc;
        String mnc;
        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
            mcc = identity.getMccString();
            mnc = identity.getMncString();
            entity.lac = known(identity.getTac());
            entity.cellID = known(identity.getCi());
            entity.rfcn = known(identity.getEarfcn());
            entity.networkType = NetworkUtils.NetworkType.NETWORK_4G;
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
            mcc = identity.getMccString();
            mnc = identity.getMncString();
            entity.lac = known(identity.getLac());
            entity.cellID = known(identity.getCid());
            entity.rfcn = known(identity.getUarfcn());
            entity.networkType = NetworkUtils.NetworkType.NETWORK_3G;
        } else if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
            mcc = identity.getMccString();
            mnc = identity.getMncString();
            entity.lac = known(identity.getLac());
            entity.cellID = known(identity.getCid());
            entity.rfcn = known(identity.getArfcn());
            entity.networkType = NetworkUtils.NetworkType.NETWORK_2G;
        } else {
            return null;
        }
        entity.mcc = parse(mcc);
        entity.mnc = parse(mnc);
        entity.rxLevel = cellInfo.getCellSignalStrength().getDbm();
        entity.registered = cellInfo.isRegistered();
        return entity;
    }

    private static int known(int value) {
        return value == CellInfo.UNAVAILABLE ? -1 : value;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
