/*
 * Wraps the Android WifiManager for station-mode Wi-Fi and passes hotspot (access point) work to
 * ApUtil, so callers can either join a network or host one. The only state an instance keeps is
 * the manager it gets from the application context in the constructor. openHost turns station
 * Wi-Fi off before asking ApUtil to start the hotspot. connect adds a saved network entry that
 * stays until removeNetwork or removeAllNetwork deletes it. The two tts methods play a sound only
 * when the VOL protocol config has its Wi-Fi voice switch on.
 */
package com.ralravex.dashcam.device.executetask.mobile.host;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.List;

public class WifiHotCtl {

   private static final String TAG = "WifiHotCtl" ;
  


   private WifiManager mWifiManager;
   public WifiHotCtl(Context context){
       // The system service is looked up through the application context, so it is not tied to the
       // lifetime of the context passed in.
       mWifiManager= (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
   }

   public void closeWifi(){
      boolean state= mWifiManager.isWifiEnabled() ;
      // Disabling is requested only when the radio reports enabled, so a call on a radio that is
      // already off sends no request.
      if(state) mWifiManager.setWifiEnabled(false);

   }

   public void openWifi(){
      mWifiManager.setWifiEnabled(true);
   }

   public boolean wifiIsOpen(){
      return mWifiManager.isWifiEnabled() ;
   }

   public void openHost(String ssid,String pwd){
      // Station Wi-Fi goes off first. The hotspot starts only if ApUtil does not already report
      // one enabled, so a second call with a different ssid or pwd leaves the running hotspot
      // unchanged.
      closeWifi();
      if(!isWifiAp()) {
         ApUtil.openAp(Utils.getApp(), ssid, pwd, false);
      }
   }

   /**
    * 连接指定热点,注意：指定后必须手动执行removeNetwork.
    */
   public  boolean connect(String name, String pass) {
      // A fresh configuration is built on every call, and all five bit sets are cleared first, so
      // only the flags set below end up allowed.
      WifiConfiguration mWifiConfig=new WifiConfiguration();
      mWifiConfig.allowedAuthAlgorithms.clear();
      mWifiConfig.allowedGroupCiphers.clear();
      mWifiConfig.allowedKeyManagement.clear();
      mWifiConfig.allowedPairwiseCiphers.clear();
      mWifiConfig.allowedProtocols.clear();

      // Text SSIDs and keys must be wrapped in double quotes for WifiConfiguration; for example,
      // name Cam1 is stored as "Cam1" including the quote characters.
      mWifiConfig.SSID = "\""+name+"\"";
      mWifiConfig.preSharedKey = "\""+pass+"\"";
      // Marked hidden so the network can be found by probing even when it does not broadcast its
      // name.
      mWifiConfig.hiddenSSID = true;
      mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      // WPA-PSK key management, with both TKIP and CCMP allowed as group and pairwise ciphers.
      mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

      mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

      mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      mWifiConfig.status=WifiConfiguration.Status.ENABLED;;
      // addNetwork returns -1 on failure, and that id still goes to enableNetwork, whose boolean
      // becomes the result of this method.
      int netId = mWifiManager.addNetwork(mWifiConfig);
      LoggerUtil.i("F0", TAG,netId+"   ");

      return mWifiManager.enableNetwork(netId, true); // true允许建立断开原先网络连接
   }

   public void removeAllNetwork(){
      List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
      // No saved networks means nothing is removed; the method logs and returns.
      if (CollectionUtils.isEmpty(networks)) {
         LoggerUtil.i("060D", TAG, "networks is empty");
         return ;
      }
      for (WifiConfiguration config : networks) {
         LoggerUtil.i("060D", TAG, "remove network=" + config.SSID);
         mWifiManager.removeNetwork(config.networkId);
      }
   }

   /**
    * The quoted form of ssid is compared with each saved SSID, and only the first match is
    * removed. Returns true when there are no saved networks, false when none matches, and
    * otherwise the result of removeNetwork.
    */
   public boolean removeNetwork(String ssid){
      String currName ;
      List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
      if(CollectionUtils.isEmpty(networks)){
         return true ;
      }

      currName = "\""+ssid+"\"";
      for(WifiConfiguration config:networks){
         if(currName.equals(config.SSID)){
            return mWifiManager.removeNetwork(config.networkId) ;
         }
      }
      return false ;

   }

   public boolean isWifiAp(){
       return ApUtil.isWifiApEnabled(Utils.getApp());
   }

   public  void closeHost(){
       ApUtil.closeAp(Utils.getApp());
   }


   public String getWifiMac(){
      WifiInfo wifiInfo = getWifiInfo();
      // Without connection info the MAC is null rather than an exception.
      if(wifiInfo==null) return null ;
      return wifiInfo.getMacAddress() ;
   }

   public WifiInfo getWifiInfo() {
      return mWifiManager.getConnectionInfo();
   }


   /**
    * Static, unlike ttsAlertWifiEnable, but both play their sound only when the VOL switch is on.
    */
   public static void ttsAlertWifiDisable(){
      if(ProtocolControl.get(IProtocolConfig.VOL.class).isTtsWifiSwitch()){
            SoundPoolMusic.INSTANCE.wifi_disable();
      }
   }

   public void ttsAlertWifiEnable(){
      if(ProtocolControl.get(IProtocolConfig.VOL.class).isTtsWifiSwitch()){
         SoundPoolMusic.INSTANCE.wifi_enable();
      }

   }



}
