/*
 * Screen for one camera that wires checkboxes and buttons to CV200Camera actions (open and close,
 * preview, pictures, video recording, an H.264 stream) and, for camera "1" only, to the IR LED and
 * IR cut switches. Pictures, video and H.264 files go under a per-camera folder in the first
 * external media directory, which the clear button empties. For any camera other than "0" it also
 * sets up driver assistance. There, each frame of an NV12 stream is passed to
 * DriverAssistanceManager and, while saving is checked, also written to the external cache dir,
 * and warning-type changes are listed on screen. The frame callback and the save checkbox share
 * the volatile fields save, finish, sum and outputStream.
 */
package com.ralravex.cv200.camera.test;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.request.ImageRequest;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.cv200.camera.CV200Camera;
import com.ralravex.cv200.camera.EncoderParamsUtils;
import com.ralravex.cv200.camera.R;
import com.ralravex.cv200.camera.StreamParamsUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.systemapi.IRLedCut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraFragment extends Fragment {
    private static String TAG = CameraFragment.class.getSimpleName();

    private final File rootFile;
    protected final String cameraId;
    private final StreamParamsUtils streamParamsUtils;

    /**
     * Requires CameraIntegrationManager's context to be available and uses only the first external
     * media dir.
     */
    public CameraFragment(String cameraId) {
        this.cameraId = cameraId;
        File[] externalMediaDirs = CameraIntegrationManager.INSTANCE.getContext().getExternalMediaDirs();
        rootFile = new File(externalMediaDirs[0], cameraId);
        Log.i("", "file path = " + rootFile.getAbsolutePath());
        // StreamParamsUtils adds its own "h264" and "aac" folders below this root, so H.264 files
        // land in rootFile/h264/h264.
        streamParamsUtils = new StreamParamsUtils(cameraId, new File(rootFile, "h264"));
    }

    public String getTitle() {
        return "Camera " + cameraId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_test, container, false);

        CheckBox cbOpenClose = view.findViewById(R.id.cb_open_close_camera);
        cbOpenClose.setOnClickListener(v -> {
            if (((CheckBox)v).isChecked()){
                // The camera controls become visible only once the open callback runs; closing
                // hides them at once.
                CV200Camera.getInstance().openCamera(cameraId, camera -> view.findViewById(R.id.layout).setVisibility(View.VISIBLE));
            } else {
                CV200Camera.getInstance().closeCamera(cameraId);
                view.findViewById(R.id.layout).setVisibility(View.GONE);
            }
        });
        cbOpenClose.setText(cbOpenClose.getText() + " - " + getTitle());
        view.findViewById(R.id.btn_take_pic).setOnClickListener(v -> {
            final CV200Camera.CV200CameraAction cameraAction = CV200Camera.picAction.get(cameraId);
            // Watermarks are built for the picture size that CV200Camera.picAction holds for this
            // camera; the same applies to the 1.5 scale button below.
            onTakePic(1f, WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, cameraAction.width, cameraAction.height)));
        });
        view.findViewById(R.id.btn_take_pic2).setOnClickListener(v -> {
            final CV200Camera.CV200CameraAction cameraAction = CV200Camera.picAction.get(cameraId);
            onTakePic(1.5f, WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, cameraAction.width, cameraAction.height)));
        });
        view.findViewById(R.id.btn_clear_file).setOnClickListener(this::onTakeClear);
        view.findViewById(R.id.cb_preview).setOnClickListener(this::onTakePreview);

        CheckBox cbIrLed = view.findViewById(R.id.cb_ir_led);
        cbIrLed.setOnClickListener(this::onTakeIRLed);

        CheckBox cbIrCut = view.findViewById(R.id.cb_ir_cut);
        cbIrCut.setOnClickListener(this::onTakeIRCut);

        view.findViewById(R.id.cb_take_video).setOnClickListener(this::onTakeVideo);
        view.findViewById(R.id.cb_h264).setOnClickListener(this::onTakeH264);

        TextureView textureView = view.findViewById(R.id.ttv_preview);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "GinoTest - onSurfaceTextureAvailable - init");
                // The preview is started only once the texture's surface exists.
                CV200Camera.getInstance().initPreview(cameraId, surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The texture is released here and false is returned, which tells TextureView that
                // it should not release it itself.
                if (surface != null) {
                    surface.release();
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        if (!"1".equals(cameraId)){//非1号摄像头，隐藏红外选项
            cbIrLed.setVisibility(View.GONE);
            cbIrCut.setVisibility(View.GONE);
        }

        //初始化DMS
        initDms(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Logs the result of releasing driver assistance, then closes any NV12 file still open.
        Log.i("CameraFragment", "onDestroy: " + DriverAssistanceManager.INSTANCE.releaseAll());
        closeOutputStream();
    }

    private void closeOutputStream() {
        // The field is cleared before closing, so the frame callback opens a new file rather than
        // writing into one being closed; a close error is only printed.
        FileOutputStream stream = outputStream;
        outputStream = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared before streamParams because field initializers run in text order, so params is
     * already set when streamParams is built.
     */
    private final EncoderParams params = EncoderParamsUtils.PARAMS_1280_720_FOR_DMS;
    private final StreamRequest.StreamParams streamParams = new StreamRequest.StreamParams(params, new Nv12Encoder.Nv12DataListener() {

        @Override
        public void onNv12Data(ByteBufferPool.ByteBufferItem item) {
            byte[] data = item.data;
            try {
                // While saving, each frame goes both to the combined file and to its own file
                // numbered by sum; for the first frame after checking save, sum is 0, so the
                // combined file is truncated, the frame also goes to nv12_W_H_0.yuv and sum
                // becomes 1.
                if (save) {
                    if (outputStream == null) {
                        // Requires the fragment to be attached, since getActivity() supplies the
                        // cache dir. Reopened after a stream stop, it appends to this saving's frames.
                        outputStream = new FileOutputStream(new File(getActivity().getExternalCacheDir(), "nv12_" + params.width + "_" + params.height+ ".yuv"), sum > 0);
                    }

                    outputStream.write(data);

                    FileOutputStream temp = new FileOutputStream(new File(getActivity().getExternalCacheDir(), "nv12_" + params.width + "_" + params.height+ "_" + (sum++) + ".yuv"));
                    try {
                        temp.write(data);
                    } finally {
                        temp.close();
                    }
                } else if (finish && outputStream != null){
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Every frame, saved or not and even after a write error, goes to driver assistance
            // with a microsecond timestamp taken from System.nanoTime.
            DriverAssistanceManager.INSTANCE.processFrame(data, params.width, params.height, null, null, System.nanoTime() / 1000);
        }

        @Override
        public void onRelease() {
            // When the stream is released the combined file is closed; if saving is still on, the
            // next frame reopens it in append mode because sum is above 0.
            closeOutputStream();
        }
    });

    private DefalutOnVideoListener defalutOnVideoListener = new DefalutOnVideoListener();
    private volatile boolean save = false;
    private volatile boolean finish = false;
    /**
     * Counts frames written in the current saving; it numbers the per-frame files and decides
     * append mode for the combined file.
     */
    private volatile int sum = 0;
    private volatile FileOutputStream outputStream;
    private ArrayAdapter<String> adapter;
    /**
     * Starts at -1 so the first reported warning type is listed unless it is -1 itself.
     */
    private int lastWarnType = -1;
    private final List<String> warnList = new ArrayList<>();

    private void initDms(View view){
        CheckBox cbNv12 = view.findViewById(R.id.cb_nv12);
        CheckBox cbNv12Save = view.findViewById(R.id.cb_nv12_save);
        ListView listView = view.findViewById(R.id.list);
        View layout = view.findViewById(R.id.layout_nv12);

        // Camera "0" hides the NV12 controls and returns before any listener is attached or driver
        // assistance is initialized.
        if (cameraId.equals("0")){
            cbNv12.setVisibility(View.GONE);
            cbNv12Save.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            return;
        }

        EditText editText = view.findViewById(R.id.et_speed);
        view.findViewById(R.id.btn_speed).setOnClickListener(v -> {
            String trim = editText.getText().toString();
            try {
                double speed = Double.parseDouble(trim);
                DriverAssistanceManager.INSTANCE.setDrivingSpeed(speed);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        });

        View viewClear = view.findViewById(R.id.btn_clear);
        viewClear.setVisibility(View.VISIBLE);
        viewClear.setOnClickListener(v -> {
            warnList.clear();
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        });

        listView.setVisibility(View.VISIBLE);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, warnList);
        listView.setAdapter(adapter);

        cbNv12Save.setOnClickListener(v -> {
            // Checking resets sum so the new saving truncates the combined file and restarts
            // numbering at 0; unchecking sets finish so the frame callback closes the combined
            // file.
            if (cbNv12Save.isChecked()){
                sum = 0;
                save = true;
                finish = false;
            } else {
                save = false;
                finish = true;
            }
        });

        cbNv12.setOnClickListener(v -> CV200Camera.Action.takeStream(cameraId, streamParams, cbNv12.isChecked()));

        Utils.getApp().getFilesDir().getAbsolutePath();

        // Initializes driver assistance with the external files dir and the NV12 frame size, and
        // logs the result.
        Log.i(TAG, "initDms: " + DriverAssistanceManager.INSTANCE.init(Utils.getApp().getExternalFilesDir(null).getAbsolutePath(), params.width, params.height, Collections.singletonList(new Pair<>("2", null))));

        DriverAssistanceManager.INSTANCE.setOnProcessResult(new DriverAssistanceManager.OnProcessResult() {
            @Override
            public void onWarnTypeChanged(int warnType, byte[] bytes, Object o) {
                super.onWarnTypeChanged(warnType, bytes, o);
                // Only a change of warning type adds a list entry, while repeats are ignored; the
                // list update is posted to the UI thread, while lastWarnType is updated on the
                // callback's thread.
                if (lastWarnType != warnType) {
                    requireActivity().runOnUiThread(() -> {
                        warnList.add(DriverAssistanceManager.OnProcessResult.getWarnTypeStr(warnType));
                        adapter.notifyDataSetChanged();
                        listView.setSelection(adapter.getCount() - 1);
                    });
                }
                lastWarnType = warnType;
            }
        });

        try {
            // Applies whatever speed the text field already holds when setup runs.
            double speed = Double.parseDouble(editText.getText().toString());
            DriverAssistanceManager.INSTANCE.setDrivingSpeed(speed);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    private void onTakePic(float scale, List<Triple<Integer, Integer, Watermark>> watermarks) {
        // Saves to rootFile/pic/<current millis>.jpg.
        final File file = new File(new File(rootFile, "pic"), System.currentTimeMillis() + ".jpg");
        CV200Camera.Action.takePic(cameraId, new ImageRequest.TakePictureParams(file, scale, watermarks) {
            @Override
            public void onPictureTaken(File pictureFile, String takenCameraId) {
                // Results may arrive after the fragment has left its activity, so the toast is
                // posted only while an activity exists.
                final FragmentActivity activity = CameraFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread( () -> {
                        Toast.makeText(requireActivity(),
                                        "拍照成功，文件=" + pictureFile.getName(), Toast.LENGTH_SHORT)
                                .show();
                    });
                }
            }

            @Override
            public void onError(int code, String takenCameraId) {
                final FragmentActivity activity = CameraFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread( () -> {
                        Toast.makeText(requireActivity(), "拍照错误=" + code, Toast.LENGTH_SHORT)
                                .show();
                    });
                }
            }
        });
    }

    private void onTakeVideo(View v) {
        CheckBox cb = (CheckBox) v;

        // The checkbox state is passed on as the start or stop flag, with videos named by
        // getVideoSimpleDateFormat under rootFile/video.
        CV200Camera.Action.takeVideo(cameraId,
                new File(rootFile, "video"),
                getVideoSimpleDateFormat(),
                cb.isChecked(),
                defalutOnVideoListener);
    }

    private void onTakeH264(View view) {
        CheckBox cb = (CheckBox) view;
        // Starts or stops the 640x360 stream, which writes files only if saveData(true) was called
        // on it.
        CV200Camera.Action.takeStream(cameraId, streamParamsUtils.stream640_360, cb.isChecked());
    }

    private void onTakePreview(View v){
        CheckBox cb = (CheckBox) v;
        CV200Camera.Action.takePreview(cameraId, cb.isChecked());
    }

    private void onTakeIRLed(View v){
        if (((CheckBox)v).isChecked()){
            IRLedCut.openIRLed();
        } else {
            IRLedCut.closeIRLed();
        }
    }

    private void onTakeIRCut(View v){
        if (((CheckBox)v).isChecked()){
            IRLedCut.openIRCut();
        } else {
            IRLedCut.closeIRCut();
        }
    }

    private void onTakeClear(View view){
        // Deletes everything below rootFile, including the pic, video and h264 output.
        FileUtils.deleteAllInDir(rootFile);
        Toast.makeText(requireActivity(),
                        "已清除临时目录文件! " + rootFile.getAbsolutePath(), Toast.LENGTH_SHORT)
                .show();
    }

    class DefalutOnVideoListener implements CV200Camera.OnVideoListener {
        @Override
        public void onComplete(File file) {
            Toast.makeText(requireActivity(),
                            "生成视频=" + file.getName(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public SimpleDateFormat getVideoSimpleDateFormat() {
        // The quoted part is literal text, so for camera "1" the pattern yields names of the form
        // <date>_<time>.<millis>_1.mp4.
        return new SimpleDateFormat("yyyyMMdd_HHmmss.SSS'_" + cameraId + ".mp4'");
    }
}
