/*
 * Types are compared with case-sensitive equals and switch. ANDLISTEN, NEWS, ANDQQ and any
 * unlisted value take AIUtteranceCompleted's default branch, which listens again.
 */
package net.f425.android.partner.sound;

public class UtteranceTypeList {
    public final static String REQUEST = "Request";
    public final static String SIMPLE = "Simple";
    public final static String FILLER = "Filler";
    public final static String END = "End";
    public final static String SLEEP = "Sleep";
    public final static String STOP = "Stop";
    public final static String ERROR = "Error";
    public final static String DEBUG = "Debug";
    public final static String ANDLISTEN = "andListen";
    public final static String NEWS = "News";
    public final static String ANDQQ = "andQQ";
}
