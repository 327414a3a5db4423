package com.melbera.camera.event;

/**
 * Posted when downloaded store files were deleted, so item cells re-read their download state.
 */
public class DeleteLocalFileEvent {
}
