// Stands in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The game only declares an array of it; all playback goes through MMAPI.
package com.nokia.mid.sound;

/**
 * Empty, unlike Nokia's Sound, which plays tones.
 */
public class Sound {
}
