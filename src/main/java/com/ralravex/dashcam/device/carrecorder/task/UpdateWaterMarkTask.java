/*
 * Keeps the date-time, GNSS, device-name and G-sensor text watermarks on the shared
 * WatermarkManager in step with each content object's show setting. When the single instance is
 * built, it registers on the default EventBus and runs one full refresh. After that, either OSD
 * message type triggers the same refresh. A refresh first lets each content object reload its
 * parameters. Then, for channels "0" and "1" and for each of four frame sizes, it adds the
 * matching TextWatermarkInfo when that content is shown and removes it otherwise. Sleep and
 * screen-off listeners release the manager, and initFrameInfo initializes it on demand before
 * refreshing again.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.graphics.Color;

import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.cv200.camera.watermark.TextViewProvider;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.carrecorder.camera.watermark.content.DateTimeTextWatermarkContent;
import com.ralravex.dashcam.device.carrecorder.camera.watermark.content.DeviceNameTextWatermarkContent;
import com.ralravex.dashcam.device.carrecorder.camera.watermark.content.GSensorTextWatermarkContent;
import com.ralravex.dashcam.device.carrecorder.camera.watermark.content.GnssTextWatermarkContent;
import com.ralravex.dashcam.device.carrecorder.camera.watermark.content.IWatermarkContentDisplayParameter;
import com.ralravex.dashcam.device.executetask.mcu.slp.SleepManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSD;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECOSD;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds one content object per watermark kind and, for each frame size, one TextWatermarkInfo per
 * kind built from the matching WatermarkInfoParams entry; the same content object is shared by the
 * four size variants of its kind.
 */
public class UpdateWaterMarkTask {
	private static final String TAG = "UpdateWaterMarkTask";

	/**
	 * Eager singleton: the constructor runs during class initialization, so EventBus registration
	 * and the listener hookups happen once.
	 */
	public static final UpdateWaterMarkTask INSTANCE = new UpdateWaterMarkTask();

	/**
	 * Content fields must stay declared above the TextWatermarkInfo fields, because instance
	 * initializers run in textual order and each info captures its content reference when it is
	 * constructed.
	 */
	private final DateTimeTextWatermarkContent mDateTimeTextWatermarkContent = new DateTimeTextWatermarkContent();

	private final GnssTextWatermarkContent mGnssTextWatermarkContent = new GnssTextWatermarkContent();

	private final DeviceNameTextWatermarkContent mDeviceNameTextWatermarkContent = new DeviceNameTextWatermarkContent();

	private final GSensorTextWatermarkContent mGSensorTextWatermarkContent = new GSensorTextWatermarkContent();

	//1080p
	private final TextWatermarkInfo mDateTimeTextWatermarkInfo_1920_1080 = new TextWatermarkInfo(
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1920_1080.offsetX,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1920_1080.offsetY,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1920_1080.textSize,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1920_1080.textColor,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1920_1080.intervalSecond,
			mDateTimeTextWatermarkContent);

	/**
	 * Each info takes offsetX, offsetY, textSize, textColor and intervalSecond from one enum
	 * entry; pairing a size's entry with the wrong content object would put that text at another
	 * kind's position.
	 */
	private final TextWatermarkInfo mDeviceNameTextWatermarkInfo_1920_1080 = new TextWatermarkInfo(
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080.offsetX,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080.offsetY,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080.textSize,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080.textColor,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080.intervalSecond,
			mDeviceNameTextWatermarkContent);

	private final TextWatermarkInfo mGnssTextWatermarkInfo_1920_1080 = new TextWatermarkInfo(
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1920_1080.offsetX,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1920_1080.offsetY,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1920_1080.textSize,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1920_1080.textColor,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1920_1080.intervalSecond,
			mGnssTextWatermarkContent);

	/**
	 * The G-sensor text at 1920x1080 uses offset (1770, 20), while the other three kinds at this
	 * size share offsetY 980.
	 */
	private final TextWatermarkInfo mGSensorTextWattermarkInfo_1920_1080 = new TextWatermarkInfo(
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080.offsetX,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080.offsetY,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080.textSize,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080.textColor,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080.intervalSecond,
			mGSensorTextWatermarkContent
	);

	//720
	private final TextWatermarkInfo mDateTimeTextWatermarkInfo_1280_720 = new TextWatermarkInfo(
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1280_720.offsetX,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1280_720.offsetY,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1280_720.textSize,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1280_720.textColor,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_1280_720.intervalSecond,
			mDateTimeTextWatermarkContent);

	private final TextWatermarkInfo mDeviceNameTextWatermarkInfo_1280_720 = new TextWatermarkInfo(
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720.offsetX,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720.offsetY,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720.textSize,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720.textColor,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720.intervalSecond,
			mDeviceNameTextWatermarkContent);

	private final TextWatermarkInfo mGnssTextWatermarkInfo_1280_720 = new TextWatermarkInfo(
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1280_720.offsetX,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1280_720.offsetY,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1280_720.textSize,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1280_720.textColor,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_1280_720.intervalSecond,
			mGnssTextWatermarkContent);

	private final TextWatermarkInfo mGSensorTextWatermarkInfo_1280_720 = new TextWatermarkInfo(
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1280_720.offsetX,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1280_720.offsetY,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1280_720.textSize,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1280_720.textColor,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_1280_720.intervalSecond,
			mGSensorTextWatermarkContent);

	//640
	private final TextWatermarkInfo mDateTimeTextWatermarkInfo_640_360 = new TextWatermarkInfo(
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_640_360.offsetX,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_640_360.offsetY,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_640_360.textSize,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_640_360.textColor,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_640_360.intervalSecond,
			mDateTimeTextWatermarkContent);

	private final TextWatermarkInfo mDeviceNameTextWatermarkInfo_640_360 = new TextWatermarkInfo(
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360.offsetX,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360.offsetY,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360.textSize,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360.textColor,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360.intervalSecond,
			mDeviceNameTextWatermarkContent);

	private final TextWatermarkInfo mGnssTextWatermarkInfo_640_360 = new TextWatermarkInfo(
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_640_360.offsetX,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_640_360.offsetY,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_640_360.textSize,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_640_360.textColor,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_640_360.intervalSecond,
			mGnssTextWatermarkContent);

	private final TextWatermarkInfo mGSensorTextWatermarkInfo_640_360 = new TextWatermarkInfo(
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_640_360.offsetX,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_640_360.offsetY,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_640_360.textSize,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_640_360.textColor,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_640_360.intervalSecond,
			mGSensorTextWatermarkContent);

	//320
	private final TextWatermarkInfo mDateTimeTextWatermarkInfo_320_180 = new TextWatermarkInfo(
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_320_180.offsetX,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_320_180.offsetY,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_320_180.textSize,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_320_180.textColor,
			WatermarkInfoParams.DATETIME_TEXT_WATERMARK_PARAMS_320_180.intervalSecond,
			mDateTimeTextWatermarkContent);

	private final TextWatermarkInfo mDeviceNameTextWatermarkInfo_320_180 = new TextWatermarkInfo(
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180.offsetX,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180.offsetY,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180.textSize,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180.textColor,
			WatermarkInfoParams.DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180.intervalSecond,
			mDeviceNameTextWatermarkContent);

	private final TextWatermarkInfo mGnssTextWatermarkInfo_320_180 = new TextWatermarkInfo(
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_320_180.offsetX,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_320_180.offsetY,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_320_180.textSize,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_320_180.textColor,
			WatermarkInfoParams.GNSS_TEXT_WATERMARK_PARAMS_320_180.intervalSecond,
			mGnssTextWatermarkContent);

	private final TextWatermarkInfo mGSensorTextWatermarkInfo_320_180 = new TextWatermarkInfo(
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_320_180.offsetX,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_320_180.offsetY,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_320_180.textSize,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_320_180.textColor,
			WatermarkInfoParams.GSENSOR_TEXT_WATERMARK_PARAMS_320_180.intervalSecond,
			mGSensorTextWatermarkContent);

	/**
	 * Order defines the index used in configWatermarkInfo: position i here must name the same kind
	 * as position i in each of the four TextWatermarkInfo arrays below (date-time, GNSS, device
	 * name, G-sensor).
	 */
	private final IWatermarkContentDisplayParameter[] mWatermarkContents = new IWatermarkContentDisplayParameter[]{
			mDateTimeTextWatermarkContent,
			mGnssTextWatermarkContent,
			mDeviceNameTextWatermarkContent,
			mGSensorTextWatermarkContent
	};

	/**
	 * Listed in the same kind order as mWatermarkContents; reordering only one side would attach
	 * one kind's show flag to another kind's info.
	 */
	private final TextWatermarkInfo[] mTextWatermarkInfo_1920_1080 = new TextWatermarkInfo[]{
			mDateTimeTextWatermarkInfo_1920_1080,
			mGnssTextWatermarkInfo_1920_1080,
			mDeviceNameTextWatermarkInfo_1920_1080,
			mGSensorTextWattermarkInfo_1920_1080
	};
	private final TextWatermarkInfo[] mTextWatermarkInfo_1280_720 = new TextWatermarkInfo[]{
			mDateTimeTextWatermarkInfo_1280_720,
			mGnssTextWatermarkInfo_1280_720,
			mDeviceNameTextWatermarkInfo_1280_720,
			mGSensorTextWatermarkInfo_1280_720
	};
	private final TextWatermarkInfo[] mTextWatermarkInfo_640_360 = new TextWatermarkInfo[]{
			mDateTimeTextWatermarkInfo_640_360,
			mGnssTextWatermarkInfo_640_360,
			mDeviceNameTextWatermarkInfo_640_360,
			mGSensorTextWatermarkInfo_640_360
	};
	private final TextWatermarkInfo[] mTextWatermarkInfo_320_180 = new TextWatermarkInfo[]{
			mDateTimeTextWatermarkInfo_320_180,
			mGnssTextWatermarkInfo_320_180,
			mDeviceNameTextWatermarkInfo_320_180,
			mGSensorTextWatermarkInfo_320_180
	};

	/**
	 * Private so that INSTANCE is the only instance.
	 */
	private UpdateWaterMarkTask() {
		// Must happen before any OSD message can reach the two @Subscribe handlers; EventBus finds
		// them by their annotated parameter types.
		EventBus.getDefault().register(this);
		// Applies current settings right away, so the manager reflects them before the first OSD
		// message arrives.
		refreshParameter();
		//before sleep
		SleepManager.SleepNotify.getInstance().addListener(() -> {
			// After a release, initFrameInfo calls init again only if isInit reports false.
			LoggerUtil.d("03", TAG, "release watermark before sleep!!");
			WatermarkManager.INSTANCE.release();
		});
		// Screen-off triggers the same release as sleep.
		ScreenOnOffManager.getInstance().addListener(() -> {
			LoggerUtil.d("03", TAG, "release watermark before screen off!!");
			WatermarkManager.INSTANCE.release();
		});
	}

	/**
	 * With ThreadMode.BACKGROUND, EventBus runs this on a background thread when the event is
	 * posted from the main thread, and otherwise on the posting thread.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onOSDHandler(MessageOSD.At at) {
		refreshParameter();
	}

	/**
	 * Overload for the other OSD message type; EventBus dispatches by parameter type, so both
	 * types lead to the same refresh.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onOSDHandler(AT_RECOSD recosd) {
		refreshParameter();
	}

	/**
	 * Order matters: the content objects reload first so that isShow, read by configWatermarkInfo,
	 * reflects the new settings. Channels "0" and "1" are then each rebuilt across all four sizes,
	 * giving 2 x 4 x 4 = 32 add-or-remove calls per refresh.
	 */
	private void refreshParameter() {
		mDateTimeTextWatermarkContent.refreshParameter();
		mGnssTextWatermarkContent.refreshParameter();
		mDeviceNameTextWatermarkContent.refreshParameter();
		mGSensorTextWatermarkContent.refreshParameter();
		configWatermarkInfo(true);
		configWatermarkInfo(false);
	}

	/**
	 * Initializes the shared WatermarkManager once, passing TextViewProvider::new as its factory,
	 * then re-applies every watermark to the manager.
	 */
	public void initFrameInfo() {
		// Guard skips init when the manager already reports itself initialized, so repeated calls
		// only refresh.
		if (!WatermarkManager.INSTANCE.isInit()) {
			//init watermark manager
			WatermarkManager.INSTANCE.init(TextViewProvider::new);
		}
		refreshParameter();
	}

	/**
	 * isMain selects the channel id: true maps to "0", false to "1".
	 */
	private void configWatermarkInfo(boolean isMain) {
		String channelId = isMain ? "0" : "1";
		// New FrameInfo objects are built on every call; each pairs the channel id with one width
		// and height matching one of the four info arrays.
		FrameInfo frameInfo_1920_1080 = new FrameInfo(channelId, 1920, 1080);
		FrameInfo frameInfo_1280_720 = new FrameInfo(channelId, 1280, 720);
		FrameInfo frameInfo_640_360 = new FrameInfo(channelId, 640, 360);
		FrameInfo frameInfo_320_180 = new FrameInfo(channelId, 320, 180);
		configWatermarkInfo(frameInfo_1920_1080, mTextWatermarkInfo_1920_1080);
		configWatermarkInfo(frameInfo_1280_720, mTextWatermarkInfo_1280_720);
		configWatermarkInfo(frameInfo_640_360, mTextWatermarkInfo_640_360);
		configWatermarkInfo(frameInfo_320_180, mTextWatermarkInfo_320_180);
	}

	/**
	 * Walks the content and info arrays in parallel. For example, if the GNSS content (index 1)
	 * reports isShow false while channel "1" is refreshed at 1280x720,
	 * mGnssTextWatermarkInfo_1280_720 is removed from that frame. The other three indexes are
	 * added or removed by their own flags.
	 */
	private void configWatermarkInfo(FrameInfo frameInfo, TextWatermarkInfo[] watermarkInfos) {
		WatermarkManager watermarkManager = WatermarkManager.INSTANCE;
		// The loop bound comes from mWatermarkContents, so every info array must hold at least as
		// many entries, or indexing past its end throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < mWatermarkContents.length; i++) {
			// Each pass either adds or removes, never both, so a kind switched off is removed on
			// the next refresh rather than only skipped.
			if (mWatermarkContents[i].isShow()) {
				if (frameInfo != null)
					watermarkManager.add(frameInfo, watermarkInfos[i]);
			} else {
				if (frameInfo != null)
					watermarkManager.remove(frameInfo, watermarkInfos[i]);
			}
		}
	}

	/**
	 * Per-size layout constants: each entry gives the text's offset within a frame of that size,
	 * its text size, its color (Color.WHITE in every entry) and an interval in seconds passed on
	 * to TextWatermarkInfo. Text size shrinks with the frame: 30 at 1920x1080, then 28, 13 and 8.
	 */
	public enum WatermarkInfoParams {
		//1920
		DATETIME_TEXT_WATERMARK_PARAMS_1920_1080(20, 980, 30, Color.WHITE, 1),
		GNSS_TEXT_WATERMARK_PARAMS_1920_1080(600, 980, 30, Color.WHITE, 1),
		/**
		 * Device-name entries carry an interval of 5, while the other kinds carry 1.
		 */
		DEVICE_NAME_TEXT_WATERMARK_PARAMS_1920_1080(1500, 980, 30, Color.WHITE, 5),
		GSENSOR_TEXT_WATERMARK_PARAMS_1920_1080(1770, 20, 30, Color.WHITE, 1),
		//1280
		DATETIME_TEXT_WATERMARK_PARAMS_1280_720(20, 630, 28, Color.WHITE, 1),
		GNSS_TEXT_WATERMARK_PARAMS_1280_720(310, 630, 28, Color.WHITE, 1),
		DEVICE_NAME_TEXT_WATERMARK_PARAMS_1280_720(910, 630, 28, Color.WHITE, 5),
		GSENSOR_TEXT_WATERMARK_PARAMS_1280_720(1130, 20, 28, Color.WHITE, 1),
		//640
		DATETIME_TEXT_WATERMARK_PARAMS_640_360(15, 320, 13, Color.WHITE, 1),
		GNSS_TEXT_WATERMARK_PARAMS_640_360(155, 320, 13, Color.WHITE, 1),
		DEVICE_NAME_TEXT_WATERMARK_PARAMS_640_360(450, 320, 13, Color.WHITE, 5),
		GSENSOR_TEXT_WATERMARK_PARAMS_640_360(550, 20, 13, Color.WHITE, 1),
		//320
		DATETIME_TEXT_WATERMARK_PARAMS_320_180(5, 160, 8, Color.WHITE, 1),
		GNSS_TEXT_WATERMARK_PARAMS_320_180(95, 160, 8, Color.WHITE, 1),
		/**
		 * At 320x180 the device name shares x = 5 with the date-time entry, and its offsetY
		 * differs by only 10 (150 versus 160). In the larger sizes, the two share offsetY and
		 * differ in x.
		 */
		DEVICE_NAME_TEXT_WATERMARK_PARAMS_320_180(5, 150, 8, Color.WHITE, 5),
		GSENSOR_TEXT_WATERMARK_PARAMS_320_180(280, 5, 8, Color.WHITE, 1);

		/**
		 * These fields are private, yet the enclosing class's field initializers read them
		 * directly, which Java permits for nested types.
		 */
		private final int offsetX;
		private final int offsetY;
		private final int textSize;
		private final int textColor;
		private final int intervalSecond;

		WatermarkInfoParams(int offsetX, int offsetY, int textSize, int textColor, int intervalSecond) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.textSize = textSize;
			this.textColor = textColor;
			this.intervalSecond = intervalSecond;
		}
	}
}
