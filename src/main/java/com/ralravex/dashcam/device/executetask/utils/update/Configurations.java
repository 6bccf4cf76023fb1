/*
 * Base for parsed configuration files. It holds the version, generation time and command list that
 * subclasses fill in. Subclasses report validity through a short status code and may override the
 * error, command-cap and zero-version hooks.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import java.util.List;

public abstract class Configurations
{
    private String generationTime;
    private int version;

    private List<String> cmdList;

    public String getGenerationTime()
    {
        return generationTime;
    }

    public void setGenerationTime(String generationTime)
    {
        this.generationTime = generationTime;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public void setCmdList(List<String> cmdList)
    {
        this.cmdList = cmdList;
    }

    public List<String> getCmdList()
    {
        return cmdList;
    }

    /**
     * The subclasses shown return 0 when the file is valid, 302 when it is empty or unreadable,
     * and 306 when the content fails verification.
     */
    public abstract short checkFileValid();

    public boolean isFileTypeError() {
        return false;
    }

    public boolean isFileSizeError() {
        return false;
    }

    /**
     * The default cap on the number of commands; subclasses can lift it.
     */
    public int getMaxCmdListSize()
    {
        return 255;
    }

    public boolean modifyVersionWhenZero()
    {
        return true;
    }
}
