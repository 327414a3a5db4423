package com.melbera.camera.event;

/**
 * Posted when a screen opened from the home screen finishes, so the home screen can animate back
 * in.
 */
public class ActivityFinishEvent {
}
