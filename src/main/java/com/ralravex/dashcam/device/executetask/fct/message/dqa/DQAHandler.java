package com.ralravex.dashcam.device.executetask.fct.message.dqa;

import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Base of the DQA handlers: one factory-test step, picked by its @Handler code and run by deal(),
 * which sends its own reply (and OK).
 */
public abstract class DQAHandler extends BaseFctMessage {

    protected Logger logger = LoggerFactory.getLogger("08", TAG);

    @Override
    public abstract boolean deal();
}
