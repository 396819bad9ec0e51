/*
 * Holds one queued utterance: its text and the type that picks what follows it.
 */
package net.f425.android.partner.sound;

public class Speech {
    String content;
    String type;

    Speech(String c, String t){
        content = c;
        type = t;
    }
}
