package com.pelsanex.b4s.android.sdk.register;

import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

/**
 * Registration-related event passed on to the UI thread from RegistrationManager.
 */
public class RegistrationEvent {

    /**
     * RegistrationService posts RegistrationError when Bluetooth is unavailable. The other types
     * report how many beacons were within the registration distance.
     */
    public enum Type {
        RegistrationError,
        NoBeaconsNearby,
        SingleBeaconNearby,
        MultipleBeaconsNearby
    }

    private final Type type;
    private final String message;
    private final IBeaconID beaconId;

    /**
     * Events built here always have a null beaconId.
     */
    public RegistrationEvent(Type type, String message) {
        this.type = type;
        this.message = message;
        this.beaconId = null;
    }

    public RegistrationEvent(Type type, String message, IBeaconID beaconId) {
        this.type = type;
        this.message = message;
        this.beaconId = beaconId;
    }

    /**
     * Gets event type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets human readable message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets ID of the closest beacon (only defined for SingleBeaconNearby events).
     */
    public IBeaconID getBeaconId() {
        return beaconId;
    }
}
