/*
 * Holds the per-device status kept alongside a BLE device: battery and charging values, the
 * assigned motion axis with an extended-range flag, group membership bytes, direction, step
 * counters, and a per-device response decoder and time sync. setPosition splits a packed position
 * value into the extended flag (values of 128 and above) and an axis mask, and getPosition packs
 * them back together. setData applies a notification's direction, position and group bytes in one
 * call.
 */
package com.telvotro.capsule360;

import android.content.Context;
import android.util.Log;

import app.modes.ui.TimeSync;
import com.telvotro.capsule360.util.PacketBuilder;

public class DeviceState {
    private static final String TAG = "b";

    public Integer percent;
    public Integer chargingState;
    public Integer finalSpeed;
    private CapsuleCommands.MotionAxis axis;
    public Byte groupId;
    public Byte groupMemberInfo;
    public final TimeSync timeSync = new TimeSync();
    public Long moveInfo;
    public long stepCount = 0;
    public boolean extendedRange;
    public String version;
    public boolean needsRefresh;
    public boolean sentInitialCommand;
    public boolean stopRequested = false;
    public CapsuleCommands.LedColor ledColor;
    public boolean tagIsStmUpToDate;
    public boolean pendingUpdate;
    public Byte direction;
    public Byte lastDirection;
    public Integer currentStep;
    public boolean isLeader;
    public final PacketBuilder.ResponseObject responseDecoder = new PacketBuilder.ResponseObject(null);

    public String getPercentText(Context context) {
        // Shows "-" until a battery reading has been stored; otherwise the number is formatted
        // through the xpercent string resource.
        return percent != null ? context.getString(R.string.xpercent, "" + percent) : "-";
    }

    public Integer getChargingStateValue(Context context) {
        // A charging state that has not arrived yet reads as 0.
        return this.chargingState != null ? this.chargingState : 0;
    }

    public CapsuleCommands.MotionAxis getAxis() {
        return this.axis;
    }

    public String getAxisName(Context context) {
        if (getAxis() == null)
            return "?";
        switch (getAxis()) {
            case PAN:
                return context.getString(R.string.pan).toUpperCase();
            case TILT:
                return context.getString(R.string.tilt).toUpperCase();
            case SLIDE:
                return context.getString(R.string.slide).toUpperCase();
            default:
                return "?";
        }
    }

    public CapsuleCommands.MotionAxis getGroupAxis() {
        // Unboxing means groupMemberInfo must be set before this call, or it throws
        // NullPointerException. Byte 0x81 is -127, and -127 & 128 is 128, so the check passes;
        // -127 - 128 narrows back to the byte 1.
        byte bitmask = groupMemberInfo;
        if (128 == (bitmask & 128))
            bitmask -= 128;
        return CapsuleCommands.MotionAxis.fromMask(bitmask);
    }

    // The high bit (128) marks the extended range.
    public long getPosition() {
        // axis must be non-null here. For an axis with mask m, the result is m + 128 when
        // extendedRange is set and m otherwise.
        return extendedRange ? axis.getMask() + 128 : axis.getMask();
    }

    public Boolean getDirectionFlag() {
        // Gives null while no direction is known, true only for the value 1, and false for any
        // other value.
        return direction != null ? direction == 1 : null;
    }

    public boolean hasDirectionChanged() {
        // Stays false until both direction and lastDirection hold values.
        if (direction == null)
            return false;
        if (lastDirection == null)
            return false;
        return !direction.equals(lastDirection);
    }

    public void clearNeedsRefresh() {
        this.needsRefresh = false;
    }

    public void setData(Byte direction, Long moveInfo, Byte groupId, Byte groupMemberInfo) {
        Log.i(TAG, "setData() direction: " + direction + ", moveInfo: " + moveInfo + ", groupId: " + groupId + ", groupMemberInfo: " + groupMemberInfo);
        this.direction = direction;
        // A null moveInfo leaves the axis and range flag untouched, but direction and the group
        // bytes are overwritten even when they are null.
        if (moveInfo != null)
            setPosition(moveInfo);
        this.groupId = groupId;
        this.groupMemberInfo = groupMemberInfo;
    }

    public void setAxis(CapsuleCommands.MotionAxis _axis) {
        this.axis = _axis;
    }

    public void setPosition(long newPosition) {
        // For example, 130 sets extendedRange and looks up mask 2, while 5 clears it and looks up
        // mask 5. The byte cast keeps only the low 8 bits of larger values.
        if (newPosition >= 128) {
            this.extendedRange = true;
            byte mask = (byte) (newPosition - 128);
            this.axis = CapsuleCommands.MotionAxis.fromMask(mask);
        } else {
            this.extendedRange = false;
            byte mask = (byte) newPosition;
            this.axis = CapsuleCommands.MotionAxis.fromMask(mask);
        }
    }
}
