package com.melbera.camera.event;

/**
 * Posted when the user comes back from the overlay permission settings.
 */
public class OverlayPermissionEvent {
}
