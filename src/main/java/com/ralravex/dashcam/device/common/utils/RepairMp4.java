/*
 * Asks a separate repair service in another package to rebuild corrupted MP4 files from a good
 * reference file. The request carries the file paths plus this app's package and
 * RepairMp4Receiver's class name, so the service can send the result back. The receiver then
 * passes it to listeners registered on the shared RepairMp4 instance.
 */
package com.ralravex.dashcam.device.common.utils;

import android.content.ComponentName;
import android.content.Intent;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RepairMp4 extends BaseStateManager<RepairMp4.OnRepairMp4Listener> {

    public interface OnRepairMp4Listener {
        void onSuccess(String file);

        void onFailed(String file);
    }

    private static final String TAG = "RepairMp4";
    private static final RepairMp4 INSTANCE = new RepairMp4();

    private RepairMp4() {
    }

    public static RepairMp4 getInstance() {
        return INSTANCE;
    }

    public void repairMp4(File goodFile, File corruptedFile) {
        List<File> corruptedList = new ArrayList<>();
        corruptedList.add(corruptedFile);
        repairMp4(goodFile, corruptedList);
    }

    public void repairMp4(File goodFile, List<File> corruptedList) {
        // Nothing is sent unless the good file exists and the list has at least one entry; the
        // corrupted files themselves are not checked.
        if (goodFile != null && goodFile.exists() && !CollectionUtils.isEmpty(corruptedList)) {
            Intent intent = getIntent(goodFile);
            ArrayList<String> corruptedPathList = new ArrayList<>();
            for (File file : corruptedList) {
                corruptedPathList.add(file.getAbsolutePath());
            }
            intent.putStringArrayListExtra(RepairMp4Constants.EXTRA_CORRUPTED_FILE_PATH_LIST, corruptedPathList);
            Utils.getApp().startService(intent);
        }
    }


    private static Intent getIntent(File goodFile) {
        Intent intent = new Intent();
        // An explicit component, so the intent goes only to the named service in the repair
        // package.
        intent.setComponent(new ComponentName(RepairMp4Constants.PACKAGE_NAME, RepairMp4Constants.SERVICE_NAME));
        intent.putExtra(RepairMp4Constants.EXTRA_GOOD_FILE_PATH, goodFile.getAbsolutePath());
        intent.putExtra(RepairMp4Constants.EXTRA_RECEIVER_PACKAGE_NAME, Utils.getApp().getPackageName());
        intent.putExtra(RepairMp4Constants.EXTRA_RECEIVER_CLASS, RepairMp4Receiver.class.getName());
        return intent;
    }


    /**
     * Adding a listener triggers no extra action here.
     */
    @Override
    protected void onAddListener(OnRepairMp4Listener listener) {

    }
}
