/*
 * Moves finished video files out of their recording location into a date and hour folder tree
 * under the video path, renaming each file from the timestamp found in its name. addMoveFile
 * queues a (camera id, path) pair and triggers runTask. execute drains the queue on an IO thread
 * while the TF card is mounted, and mIsMoving keeps a second run from draining at the same time.
 * For every dequeued item the callback receives the new path on success, or the original path when
 * the file is skipped, cannot be moved, or has no parsable timestamp.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraTakeCallback;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoveNormalVideoTask extends BaseTask{

	private static final String TAG = "MoveNormalVideoTask";
	private final Context mContext;
	/**
	 * With mLastMoveFileCameraId, this stores the previous addMoveFile call so that an immediate
	 * repeat can be dropped.
	 */
	private String mLastMoveFilePath = "";
	private int mLastMoveFileCameraId = 0;
	/**
	 * Matches eight digits, an underscore, then six digits, which is the same layout that
	 * mDateFormat parses.
	 */
	private final String mTimePart = "\\d{8}_\\d{6}";
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	private final Pattern mTimePartPattern = Pattern.compile(mTimePart);
	private ICameraTakeCallback onVideoMoveCallback;
	/**
	 * Raw pairs: first is the camera id, boxed, and second is the source path.
	 */
	private final LinkedBlockingQueue<Pair> mMoveFileData = new LinkedBlockingQueue<>();
	/**
	 * Source files of this length or less are treated as unusable and are reported with their
	 * original path.
	 */
	private final static int MIN_FILE_LENGTH = 100;//录像文件的最小长度

	private volatile boolean mIsMoving = false;


	public void setMtkCameraTakeCallback(ICameraTakeCallback onVideoMoveCallback){
		this.onVideoMoveCallback = onVideoMoveCallback;
	}

	public MoveNormalVideoTask(Context context) {
		mContext = context;
	}

	@Override
	protected void refreshParameter() {

	}

	@Override
	protected void execute() {
		// Emits a single dummy item so that the drain loop runs on an IO scheduler thread and not
		// on the caller's thread.
		Observable.just("").observeOn(Schedulers.io()).subscribe(s -> {

			if(mIsMoving){
				return;
			}
			mIsMoving = true;

			Pair poll = mMoveFileData.poll();
			// The loop ends when the queue is empty or the card is no longer mounted. Items still
			// queued wait for a later run.
			while (poll != null && TFCardStateManager.getInstance().isMounted()) {
				int cameraId = Integer.parseInt(poll.first.toString());
				String moveFilePath = poll.second.toString();
		      	if (!FileUtils.isFileExists(moveFilePath) || FileUtils.getFileLength(moveFilePath) <= MIN_FILE_LENGTH) {
					//文件不存在或者过小的视频时跳过
					LoggerUtil.f("0301", TAG, "---execute--- moveFilePath not exists or too small !! path = " + moveFilePath);
					//回调出去
					if (null != onVideoMoveCallback) {
						onVideoMoveCallback.onVideoResult(cameraId, moveFilePath);
					}
					poll = mMoveFileData.poll();
					continue;
				}
				String fileName = FileUtils.getFileName(moveFilePath);
				Matcher matcher = mTimePartPattern.matcher(fileName);
				Date fileTime = null;
				// find takes the first timestamp-shaped match anywhere in the name. If there is no
				// match, or the parse fails, fileTime stays null and the else branch reports
				// failure.
				if (matcher.find()) {
					String timePart = matcher.group();
					try {
						fileTime = mDateFormat.parse(timePart);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				if(fileTime != null){
					String dataStr = TimeUtils.date2String(fileTime, "yyyyMMdd");
					String hourStr = TimeUtils.date2String(fileTime, "HH");
					// The date and hour folders are concatenated directly onto the video path with
					// no separator added after it.
					String targetFolderPath = FileUtils.getVideoPath(mContext) + dataStr + File.separator + hourStr;
					FileUtils.createOrExistsDir(targetFolderPath);

					String fileFinalTime = TimeUtils.date2String(fileTime, "yyyyMMdd_HHmmss_");
					String filePrefix = fileFinalTime +"00_";
					// The camera id is shifted by one in the name, so camera 0 ends in "_00_1.mp4"
					// and camera 1 ends in "_00_2.mp4".
					String targetFileName = filePrefix + (cameraId +1) + ".mp4";
					String targetFilePath = targetFolderPath + File.separator + targetFileName;
					// A rename is tried first. If it fails, the file is copied, and the copy
					// counts as a success only if the target exists and has the same length as the
					// source.
					boolean moveSuccess = FileUtils.renameByPath(FileUtils.getFileByPath(moveFilePath), targetFilePath);
					if (!moveSuccess) {
						FileUtils.copy(moveFilePath, targetFilePath);
						moveSuccess = FileUtils.isFileExists(targetFilePath)
								&& FileUtils.getFileLength(targetFilePath) == FileUtils.getFileLength(moveFilePath);
					}
					if (!moveSuccess) {
						LoggerUtil.f("0301", TAG, "---execute--- move file failed !! path = " + moveFilePath);
						if (null != onVideoMoveCallback) {
							onVideoMoveCallback.onVideoResult(cameraId, moveFilePath);
						}
						poll = mMoveFileData.poll();
						continue;
					}

					//回调出去成功
					if (null != onVideoMoveCallback) {
						onVideoMoveCallback.onVideoResult(cameraId, targetFilePath);
					}
					// After a rename the source path no longer exists. After a verified copy this
					// removes the original.
					FileUtils.delete(moveFilePath);

					LoggerUtil.f("0301", TAG, "---execute--- move file successful !! path = " + moveFilePath);
				}else {

					LoggerUtil.f("0301", TAG, "---execute--- get FileTime error!! path = " + moveFilePath);
					//回调出去
					if (null != onVideoMoveCallback) {
						onVideoMoveCallback.onVideoResult(cameraId, moveFilePath);
					}
				}

				poll = mMoveFileData.poll();
			}
			// The flag is cleared before the queue is checked again, so that the runTask below is
			// not blocked by this run.
			mIsMoving = false;
			// Catches items added while this run was draining, because addMoveFile skipped runTask
			// when it saw mIsMoving set.
			if (!mMoveFileData.isEmpty() && TFCardStateManager.getInstance().isMounted()) {
				runTask();
			}
		});

	}

	/**
	 * 添加待移动文件
	 *
	 * @param path
	 */
	public void addMoveFile(int cameraId, String path) {
		LoggerUtil.f("0301", TAG, "---addMoveFile Repeated parameters--- cameraId = " + cameraId + " path = " + path);
		// A call is dropped when the camera id matches the previous call and the path is either
		// null or equal to the previous path, ignoring case.
		if ((path == null || path.equalsIgnoreCase(mLastMoveFilePath)) && cameraId == mLastMoveFileCameraId) {
			LoggerUtil.f("0301", TAG, "---addMoveFile Repeated parameters--- cameraId = " + cameraId + " path = " + path + ", skip!!!");
			return;
		}
		mLastMoveFilePath = path;
		mLastMoveFileCameraId = cameraId;

		// Null or empty paths are recorded as the last path but are never queued.
		if (!TextUtils.isEmpty(path)) {
			mMoveFileData.offer(new Pair(cameraId, path));
			if(!mIsMoving){
				runTask();
			}
		}
	}

	@Override
	public void stop() {

    }

	@Override
	protected void triggerResp(Object... objArr){

	}

}
