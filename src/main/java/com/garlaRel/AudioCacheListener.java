package com.garlaRel;

/**
 * Marks the owner of the active audio cache, AudioCacheService.
 */
public interface AudioCacheListener {
}
