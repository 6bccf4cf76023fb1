/*
 * Defines the contract for a driver-assistance engine: it is set up with a model path, frame size
 * and per-camera parameters, fed raw frames with a timestamp, and released per camera or all at
 * once. Optional tuning calls have default bodies that do nothing and return false, null or zero,
 * so an implementation overrides only what it supports and a caller can read false as unsupported.
 */
package com.ralravex.dashcam.device.driverassistance;

import android.graphics.Rect;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface IDriverAssistance {

    /**
     * Source-retention int constants running from HIGH at 0 to LOWER at 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SensitivityLevel {
        int HIGH = 0;
        int MEDIUM = 1;
        int LOW = 2;
        int LOWER = 3;
    }

    String getVersion();

    void setMinDrivingSpeed(double minDrivingSpeed);

    boolean init(String modelPath, int width, int height, List<Pair<String, DriverAssistanceParams>> params);

    boolean isActivated(String cameraName, String activleCode);

    boolean processFrame(byte[] bytes, int width, int height, Function<byte[], byte[]> function, Object obj, long time);

    boolean processAdasFrame(byte[] bytes, int width, int height, Object obj, long time);

    boolean release(List<Pair<String, DriverAssistanceParams>> list);

    boolean releaseAll();

    void printLastParams(List<Integer> list);

    /**
     * The default ignores the speed, while the per-camera overload below returns false instead.
     */
    default void setDrivingSpeed(double kmH){}

    default boolean setDrivingSpeed(List<Pair<Integer, Double>> cameraIdAndDrivingSpeedList) {
        return false;
    }

    default Rect getDistractScope() {
        return null;
    }

    boolean setDistractScope(Rect distractScope);

    default int getYawnScope() {
        return 0;
    }

    default boolean setYawnScope(int yawnScope) {
        return false;
    }

    default boolean setSensitivityLevel(List<Pair<Integer, Integer>> cameraIdAndSensitivityLevelList){
        return false;
    }

    default ADASCalibResult setAdasCalibInfo(ADASCalibInfo adasCalibInfo) {
        return null;
    }

    default boolean setSilentDuration(List<Pair<Integer, Integer>> cameraIdAndSilentDurationList) {
        return false;
    }
}
