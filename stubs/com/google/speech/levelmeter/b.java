// Replacement for the level meter library's audio listener (outside code not served by a
// registry): receives each buffer of recorded samples.
package com.google.speech.levelmeter;

public interface b {
    void a(short[] buffer);
}
