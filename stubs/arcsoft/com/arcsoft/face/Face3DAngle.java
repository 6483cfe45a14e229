// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.Face3DAngle): a face's head pose in degrees.
package com.arcsoft.face;

public class Face3DAngle {
    private float yaw;
    private float roll;
    private float pitch;

    public Face3DAngle() {
    }

    public Face3DAngle(float yaw, float roll, float pitch) {
        this.yaw = yaw;
        this.roll = roll;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }
}
