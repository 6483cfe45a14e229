// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.VersionInfo): filled by FaceEngine.getVersion.
package com.arcsoft.face;

public class VersionInfo {
    private String version = "";
    private String buildDate = "";
    private String copyRight = "";

    public VersionInfo() {
    }

    void set(String version, String buildDate, String copyRight) {
        this.version = version;
        this.buildDate = buildDate;
        this.copyRight = copyRight;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getCopyRight() {
        return copyRight;
    }

    @Override
    public String toString() {
        return "VersionInfo{version='" + version + "', buildDate='" + buildDate + "', copyRight='" + copyRight + "'}";
    }
}
