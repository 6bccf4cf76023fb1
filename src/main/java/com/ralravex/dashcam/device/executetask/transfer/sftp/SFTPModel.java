/*
 * Holds the settings for one SFTP connection: host, port, user name, password, key and remote
 * destination path. A model is made only through the nested Builder, which requires the host and
 * lets the other values be set in a chain. The getters expose each value, and toString prints them
 * all in one brace-wrapped line.
 */
package com.ralravex.dashcam.device.executetask.transfer.sftp;

public class SFTPModel {
    private String host;
    private int port;
    private String userName;
    private String passwd;
    private String sshKey;
    private String destPath;

    /**
     * The builder's values are copied when the model is built, so later changes to that builder
     * leave this model as it was.
     */
    public SFTPModel(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.userName = builder.userName;
        this.passwd=builder.passwd;
        this.sshKey=builder.sshKey;
        this.destPath=builder.destPath;

    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getSshKey() {
        return sshKey;
    }

    public String getDestPath() {
        return destPath;
    }

    @Override
    public String toString() {
        StringBuffer sb=new StringBuffer();
        sb.append("{ host:").append(this.host)
                .append(",port:").append(this.port)
                .append(",userName:").append(this.userName)
                .append(",passwd:").append(this.passwd)
                .append(",destPath:").append(this.destPath)
                .append(",sshKey:").append(this.sshKey)
                .append(" }");
        return sb.toString();
    }

    public static class Builder{
        private String host;
        /**
         * A port of -1 means "not set"; SFTPTransfer.createSession passes a port to JSch only when
         * it is greater than 0, so an unset port uses JSch's default.
         */
        private int port=-1;
        private String userName=null;
        private String passwd=null;
        private String sshKey=null;
        private String destPath=null;
        private int timeOut=0;
        /**
         * The host is the only value the builder requires; each other field stays null unless its
         * setter is called.
         */
        public Builder(String host){
            this.host=host;
        }
        public Builder setPort(int port){
            this.port=port;
            return this;
        }
        public Builder setUserName(String userName){
            this.userName=userName;
            return this;
        }
        public Builder setPasswd(String passwd){
            this.passwd=passwd;
            return this;
        }
        public Builder setSshKey(String privateKey){
            this.sshKey=privateKey;
            return this;
        }
        public Builder setDestPath(String destPath){
            this.destPath=destPath;
            return this;
        }
        /**
         * Each call builds a new model from the builder's current values, so one builder can
         * produce several models.
         */
        public SFTPModel build(){
            return new SFTPModel(this);
        }

    }

}
